package com.garrizo.lock.shared.nfc

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESUtil {
    private const val AES = "AES"

    /**
     * NoPadding means the cipher adds no padding, so every input must already be whole 16-byte AES
     * blocks; the length checks below enforce this.
     */
    private const val TRANSFORMATION = "AES/CBC/NoPadding"

    /**
     * 加密数据
     *
     * @param data 待加密的数据
     * @return 加密后的数据
     * @throws IllegalArgumentException 如果密钥长度不为 16 或数据长度不是 16 的整数倍
     */
    fun encrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        // These checks fail fast with clear messages instead of letting the cipher throw later.
        if (key.size != 16) { throw IllegalArgumentException("Key length must be 16 bytes (128 bits)") }
        if (iv.size != 16) { throw IllegalArgumentException("IV length must be 16 bytes") }
        if (data.size % 16 != 0) { throw IllegalArgumentException("Data length must be a multiple of 16 bytes (NoPadding mode)") }

        // A new Cipher is created on each call because Cipher instances are not thread-safe, so
        // this object can be shared.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val secretKey = SecretKeySpec(key, AES)
        val ivSpec = IvParameterSpec(iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        // With no padding the output is exactly as long as the input.
        return cipher.doFinal(data)
    }

    /**
     * 解密数据
     *
     * @param encryptedData 待解密的数据
     * @return 解密后的数据
     * @throws IllegalArgumentException 如果密钥长度不为 16 或数据长度不是 16 的整数倍
     */
    fun decrypt(encryptedData: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        if (key.size != 16) { throw IllegalArgumentException("Key length must be 16 bytes (128 bits)") }
        if (iv.size != 16) { throw IllegalArgumentException("IV length must be 16 bytes") }
        if (encryptedData.size % 16 != 0) { throw IllegalArgumentException("Encrypted data length must be a multiple of 16 bytes (NoPadding mode)") }

        val cipher = Cipher.getInstance(TRANSFORMATION)
        val secretKey = SecretKeySpec(key, AES)
        val ivSpec = IvParameterSpec(iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
        // Without padding there is no integrity check, so a wrong key or IV still returns 16-byte
        // blocks, just garbage ones.
        return cipher.doFinal(encryptedData)
    }

    /**
     * 对 UInt 列表中的指定范围进行加密
     *
     * @param commandList 待加密的 UInt 列表
     * @param fromIndex 起始索引 (包括此索引)
     * @param toIndex 结束索引 (包括此索引)
     * @return 加密后的 UInt 列表
     * @throws IllegalArgumentException 如果索引越界或加密字节数不是 16 的整数倍
     */
    fun encryptUInt(commandList: List<UInt>, fromIndex: Int, toIndex: Int, key: ByteArray, iv: ByteArray): List<UInt> {
        if (fromIndex !in commandList.indices) { throw IllegalArgumentException("fromIndex out of bounds") }
        if (toIndex !in commandList.indices) { throw IllegalArgumentException("toIndex out of bounds") }
        if (fromIndex > toIndex) { throw IllegalArgumentException("fromIndex must be <= toIndex") }

        val rangeSize = toIndex - fromIndex + 1
        // Each UInt takes 4 bytes, so the range must hold a multiple of 4 values. For example,
        // indices 2..9 give 8 values, which is 32 bytes.
        if ((rangeSize * 4) % 16 != 0) {
            throw IllegalArgumentException("The byte size of selected range must be a multiple of 16 for AES NoPadding")
        }

        // 1. Convert the selected UInt range to a byte array
        val buffer = ByteBuffer.allocate(rangeSize * 4)
        for (i in fromIndex..toIndex) {
            // ByteBuffer writes big-endian by default, so each UInt becomes four bytes with the
            // most significant byte first.
            buffer.putInt(commandList[i].toInt())
        }
        val bs = buffer.array()

        // 2. Encrypt the byte array
        val encrypted = encrypt(bs, key, iv)

        // 3. Convert back to list of UInt
        val bufferEncrypted = ByteBuffer.wrap(encrypted)
        // The result is read back with the same big-endian order, so the encrypted range keeps its
        // original length and position.
        val encryptedUInts = List(rangeSize) { bufferEncrypted.int.toUInt() }

        // 4. Build output list
        return commandList.subList(0, fromIndex) +
                encryptedUInts +
                commandList.subList(toIndex + 1, commandList.size)
    }

    /**
     * 对 UInt 列表中的指定范围进行解密
     *
     * @param commandList 待解密的 UInt 列表
     * @param fromIndex 起始索引 (包括此索引)
     * @param toIndex 结束索引 (包括此索引)
     * @param key 长度为 16 的密钥
     * @return 解密后的 UInt 列表
     * @throws IllegalArgumentException 如果索引越界或解密字节数不是 16 的整数倍
     */
    fun decryptUInt(commandList: List<UInt>, fromIndex: Int, toIndex: Int, key: ByteArray, iv: ByteArray): List<UInt> {
        if (fromIndex !in commandList.indices) { throw IllegalArgumentException("fromIndex out of bounds") }
        if (toIndex !in commandList.indices) { throw IllegalArgumentException("toIndex out of bounds") }
        if (fromIndex > toIndex) { throw IllegalArgumentException("fromIndex must be <= toIndex") }

        val rangeSize = toIndex - fromIndex + 1
        if ((rangeSize * 4) % 16 != 0) {
            throw IllegalArgumentException("The byte size of selected range must be a multiple of 16 for AES NoPadding")
        }

        // 1. Convert the selected UInt range to a byte array
        val buffer = ByteBuffer.allocate(rangeSize * 4)
        for (i in fromIndex..toIndex) {
            buffer.putInt(commandList[i].toInt())
        }
        val bs = buffer.array()

        // 2. Decrypt the byte array
        val decrypted = decrypt(bs, key, iv)

        // 3. Convert back to list of UInt
        val buf = ByteBuffer.wrap(decrypted)
        // This must mirror encryptUInt's byte order, or decrypted words would be byte-swapped.
        val decryptedUInts = List(rangeSize) { buf.int.toUInt() }

        // 4. Build output list
        return commandList.subList(0, fromIndex) +
                decryptedUInts +
                commandList.subList(toIndex + 1, commandList.size)
    }
}
