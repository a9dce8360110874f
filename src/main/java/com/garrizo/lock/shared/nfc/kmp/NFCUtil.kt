/*
 * Wraps a byte-level command protocol over NFCTag.transceive. Each call sends a frame whose first
 * byte names the command, and it accepts the reply only if the reply has the expected length and
 * echoes that byte in the expected places. start checks a two-byte handshake, and getStartAddress
 * returns a big-endian 32-bit address that can serve as startAddress for read and write, which
 * step through memory in 4-byte words. A null reply, a reply of the wrong shape or a thrown
 * exception gives false or null rather than propagating. The methods share no state, but write
 * ends with a confirmation query whose reply must echo fnIdx.
 */
package com.garrizo.lock.shared.nfc.kmp

object NFCUtil {
    /**
     * Send the START command to NFC tag
     */
    suspend fun start(tag: NFCTag): Boolean {
        return try {
            val command = byteArrayOf(0x47, 0x11)
            val bytes = tag.transceive(command) ?: return false

            // Success only when the reply is exactly 0x47 0x47; any other length or content gives
            // false.
            bytes.size == 2 &&
                    bytes[0] == 0x47.toByte() &&
                    bytes[1] == 0x47.toByte()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Request the start address from the NFC tag
     */
    suspend fun getStartAddress(tag: NFCTag): UInt? {
        return try {
            val command = byteArrayOf(0x60, 0x00, 0x00, 0x00, 0x00)
            val bytes = tag.transceive(command) ?: return null

            // The reply must be six bytes framed by 0x60 at both ends; the four middle bytes form
            // the address, most significant first, so 00 00 01 20 gives 0x120.
            if (bytes.size == 6 &&
                bytes[0] == 0x60.toByte() &&
                bytes[5] == 0x60.toByte()) {
                val addressBytes = bytes.slice(1..4).toByteArray()
                (addressBytes[0].toUInt() shl 24 and (0xFFu shl 24)) or
                        (addressBytes[1].toUInt() shl 16 and (0xFFu shl 16)) or
                        (addressBytes[2].toUInt() shl 8 and (0xFFu shl 8)) or
                        (addressBytes[3].toUInt() and 0xFFu)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Send the READ command to NFC tag
     */
    suspend fun read(tag: NFCTag, startAddress: UInt, size: Int): List<UInt>? {
        val result = mutableListOf<UInt>()
        var currentAddress = startAddress

        return try {
            // One request per word: size 0 returns an empty list without contacting the tag, and
            // size 3 from 0x100 reads 0x100, 0x104 and 0x108.
            for (i in 0 until size) {
                val command = byteArrayOf(
                    0x80.toByte(),
                    (currentAddress shr 24 and 0xFFu).toByte(),
                    (currentAddress shr 16 and 0xFFu).toByte(),
                    (currentAddress shr 8 and 0xFFu).toByte(),
                    (currentAddress and 0xFFu).toByte()
                )
                val bytes = tag.transceive(command) ?: return null

                // A single malformed reply discards every word already read.
                if (bytes.size != 6 || bytes[0] != 0x80.toByte() || bytes[5] != 0x80.toByte()) {
                    return null
                }

                val dataBytes = bytes.slice(1..4).toByteArray()
                result.add(
                    (dataBytes[0].toUInt() shl 24 and (0xFFu shl 24)) or
                            (dataBytes[1].toUInt() shl 16 and (0xFFu shl 16)) or
                            (dataBytes[2].toUInt() shl 8 and (0xFFu shl 8)) or
                            (dataBytes[3].toUInt() and 0xFFu)
                )

                // UInt addition wraps past 0xFFFFFFFF back to zero.
                currentAddress += 4u
            }
            result
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Send the WRITE command to NFC tag
     */
    suspend fun write(tag: NFCTag, startAddress: UInt, fnIdx: Byte, content: List<UInt>): Boolean {
        return try {
            var currentAddress = startAddress
            // A header word 0x600000nn, where nn is fnIdx taken as unsigned, is written before the
            // content. For example, fnIdx 5 puts 0x60000005 at startAddress, and the content
            // starts 4 bytes later.
            val fullContent = listOf((0x60000000 + fnIdx.toUByte().toInt()).toUInt()) + content

            for (data in fullContent) {
                val command = byteArrayOf(
                    0x70.toByte(),
                    (currentAddress shr 24 and 0xFFu).toByte(),
                    (currentAddress shr 16 and 0xFFu).toByte(),
                    (currentAddress shr 8 and 0xFFu).toByte(),
                    (currentAddress and 0xFFu).toByte(),
                    (data.toInt() shr 24 and 0xFF).toByte(),
                    (data.toInt() shr 16 and 0xFF).toByte(),
                    (data.toInt() shr 8 and 0xFF).toByte(),
                    (data.toInt() and 0xFF).toByte()
                )
                val bytes = tag.transceive(command) ?: return false

                if (bytes.size != 2 || bytes[0] != 0x70.toByte() || bytes[1] != 0x70.toByte()) {
                    return false
                }

                currentAddress += 4u
            }

            // Sent only after every word has been acknowledged with 0x70 0x70. Success requires
            // the exact reply 60 60 00 00 fnIdx 60.
            val command = byteArrayOf(0x60.toByte(), 0x02.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte())
            val bytes = tag.transceive(command) ?: return false

            bytes.size == 6 &&
                    bytes[0] == 0x60.toByte() &&
                    bytes[1] == 0x60.toByte() &&
                    bytes[2] == 0x00.toByte() &&
                    bytes[3] == 0x00.toByte() &&
                    bytes[4] == fnIdx &&
                    bytes[5] == 0x60.toByte()
        } catch (e: Exception) {
            false
        }
    }
}
