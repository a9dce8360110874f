/*
 * Checks sizes for AES-128 without padding and hands the cipher work to AESPlatform. It also
 * encrypts or decrypts a contiguous range of a UInt command list. The list helpers pack each UInt
 * into four bytes through ByteArrayBuffer and run the cipher on that block. They then unpack the
 * result four bytes per value and build a new list in which entries outside the range are copied
 * unchanged.
 */
package com.garrizo.lock.shared.nfc.kmp

object AESUtil {

    /**
     * 使用 AES-128 (NoPadding) 加密数据。
     *
     * @param data 要加密的数据，长度必须是 16 的倍数。
     * @param key 16字节的 AES 密钥。
     * @param iv 16字节的初始化向量。
     * @return 加密后的数据字节数组。
     * @throws IllegalArgumentException 若 key/iv 长度错误或 data 长度不是16的倍数。
     */
    fun encrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        require(key.size == 16) { "Key length must be 16 bytes (128 bits)" }
        require(iv.size == 16) { "IV length must be 16 bytes" }
        // Without padding the cipher works only on whole 16-byte blocks, so a 20-byte input is
        // rejected here rather than inside AESPlatform.
        require(data.size % 16 == 0) { "Data length must be a multiple of 16 bytes (NoPadding mode)" }

        return AESPlatform.encrypt(data, key, iv)
    }

    /**
     * 使用 AES-128 (NoPadding) 解密数据。
     *
     * @param encryptedData 要解密的数据，长度必须是 16 的倍数。
     * @param key 16字节的 AES 密钥。
     * @param iv 16字节的初始化向量。
     * @return 解密后的数据字节数组。
     * @throws IllegalArgumentException 若 key/iv 长度错误或 encryptedData 长度不是16的倍数。
     */
    fun decrypt(encryptedData: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        require(key.size == 16) { "Key length must be 16 bytes (128 bits)" }
        require(iv.size == 16) { "IV length must be 16 bytes" }
        require(encryptedData.size % 16 == 0) { "Encrypted data length must be a multiple of 16 bytes (NoPadding mode)" }

        return AESPlatform.decrypt(encryptedData, key, iv)
    }

    /**
     * 加密 UInt List 的某一部分 Int。
     */
    fun encryptUInt(
        commandList: List<UInt>,
        fromIndex: Int,
        toIndex: Int,
        key: ByteArray,
        iv: ByteArray
    ): List<UInt> {
        // Both ends are inclusive and must lie within the list, so an empty list always fails
        // here.
        require(fromIndex in commandList.indices) { "fromIndex out of bounds" }
        require(toIndex in commandList.indices) { "toIndex out of bounds" }
        require(fromIndex <= toIndex) { "fromIndex must be <= toIndex" }

        // Each UInt takes four bytes, so the range must hold a multiple of four values: indices 2
        // to 5 give 16 bytes and pass, while 2 to 4 give 12 and fail.
        val byteCount = (toIndex - fromIndex + 1) * 4
        require(byteCount % 16 == 0) { "Byte size of range must be multiple of 16 for AES NoPadding" }

        val buffer = ByteArrayBuffer.allocate(byteCount)
        for (i in fromIndex..toIndex) {
            buffer.putInt(commandList[i].toInt())
        }

        val encrypted = encrypt(buffer.bytes, key, iv)
        val bufferEncrypted = ByteArrayBuffer.wrap(encrypted)

        // Reads back exactly as many values as were packed, one getInt for each index in the
        // range.
        val encryptedUInts = List(toIndex - fromIndex + 1) {
            bufferEncrypted.getInt().toUInt()
        }

        return buildList {
            // The input list is not modified; a new list of the same size is returned with only
            // the range replaced.
            addAll(commandList.subList(0, fromIndex))
            addAll(encryptedUInts)
            addAll(commandList.subList(toIndex + 1, commandList.size))
        }
    }

    /**
     * 解密 UInt List 中的某一部分 Int。
     */
    fun decryptUInt(
        commandList: List<UInt>,
        fromIndex: Int,
        toIndex: Int,
        key: ByteArray,
        iv: ByteArray
    ): List<UInt> {
        // Mirrors encryptUInt step for step, with decrypt in place of encrypt, so the same index
        // and 16-byte rules apply.
        require(fromIndex in commandList.indices) { "fromIndex out of bounds" }
        require(toIndex in commandList.indices) { "toIndex out of bounds" }
        require(fromIndex <= toIndex) { "fromIndex must be <= toIndex" }

        val byteCount = (toIndex - fromIndex + 1) * 4
        require(byteCount % 16 == 0) { "Byte size of range must be multiple of 16 for AES NoPadding" }

        val buffer = ByteArrayBuffer.allocate(byteCount)
        for (i in fromIndex..toIndex) {
            buffer.putInt(commandList[i].toInt())
        }

        val decrypted = decrypt(buffer.bytes, key, iv)
        val bufferDecrypted = ByteArrayBuffer.wrap(decrypted)

        val decryptedUInts = List(toIndex - fromIndex + 1) {
            bufferDecrypted.getInt().toUInt()
        }

        return buildList {
            addAll(commandList.subList(0, fromIndex))
            addAll(decryptedUInts)
            addAll(commandList.subList(toIndex + 1, commandList.size))
        }
    }
}
