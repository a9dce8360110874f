/*
 * Exchanges fixed byte frames with a tag over NfcA. It supports a handshake, a query for a 32-bit
 * start address, word-by-word reads, and a write of a header word plus content words closed by a
 * completion command. Every reply must have an exact length and echo the request's command byte.
 * Any mismatch, or any exception from transceive, ends the call with false or null instead of
 * throwing.
 */
package com.garrizo.lock.shared.nfc

import android.nfc.tech.NfcA

object NFCUtil {

    // The device answers the handshake with 0x47 0x47
    fun start(t: NfcA): Boolean {
        try {
            val cmd = byteArrayOf(0x47.toByte(), 0x11.toByte())
            val r = t.transceive(cmd)
            if (r.size != 2) {
                return false
            }
            return r[0] == 0x47.toByte() && r[1] == 0x47.toByte()
        } catch (_: Exception) {
            return false
        }
    }

    fun getStartAddress(t: NfcA): UInt? {
        try {
            // The request is the command byte followed by four zero bytes, and the reply must be
            // six bytes framed by that same byte.
            val cmd = byteArrayOf(0x60.toByte(), 0.toByte(), 0.toByte(), 0.toByte(), 0.toByte())
            val r = t.transceive(cmd)
            if (r.size != 6) {
                return null
            }
            if (r[0] != 0x60.toByte() || r[5] != 0x60.toByte()) {
                return null
            }
            // Big-endian address between the framing bytes
            val addressBytes = r.slice(1..4).toByteArray()
            // Each byte is masked with 0xff so a negative Byte does not sign-extend, so the reply
            // 60 00 01 02 FF 60 yields 0x000102FF.
            var v = 0U
            v = v shl 8 or (addressBytes[0].toUInt() and 0xffU)
            v = v shl 8 or (addressBytes[1].toUInt() and 0xffU)
            v = v shl 8 or (addressBytes[2].toUInt() and 0xffU)
            v = v shl 8 or (addressBytes[3].toUInt() and 0xffU)
            return v
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Reads size words one request at a time, so a single bad reply discards every word read so
     * far and returns null, and a size of zero or below returns an empty list.
     */
    fun read(t: NfcA, startAddress: UInt, size: Int): List<UInt>? {
        val ret = mutableListOf<UInt>()
        try {
            var a = startAddress
            for (i in 0 until size) {
                val data = byteArrayOf(
                    0x80.toByte(),
                    (a shr 24 and 0xffU).toByte(),
                    (a shr 16 and 0xffU).toByte(),
                    (a shr 8 and 0xffU).toByte(),
                    (a and 0xffU).toByte(),
                )
                val r = t.transceive(data)
                if (r.size != 6) {
                    return null
                }
                if (r[0] != 0x80.toByte() || r[5] != 0x80.toByte()) {
                    return null
                }
                val wordBytes = r.slice(1..4).toByteArray()
                var word = 0U
                word = word shl 8 or (wordBytes[0].toUInt() and 0xffU)
                word = word shl 8 or (wordBytes[1].toUInt() and 0xffU)
                word = word shl 8 or (wordBytes[2].toUInt() and 0xffU)
                word = word shl 8 or (wordBytes[3].toUInt() and 0xffU)
                ret.add(word)
                // Each word moves the address by 4, and UInt addition wraps past 0xFFFFFFFF to
                // zero.
                a += 4U
            }
            return ret
        } catch (_: Exception) {
            return null
        }
    }

    fun write(t: NfcA, startAddress: UInt, fnIdx: Byte, content: List<UInt>): Boolean {
        try {
            var a = startAddress
            // Copies the caller's list so that inserting the header leaves the original unchanged.
            val words = content.toMutableList()
            // Header word carrying the function index precedes the content
            words.add(0, 0x6000_0000U + (fnIdx.toUInt() and 0xffU))
            for (word in words) {
                val data = byteArrayOf(
                    0x70.toByte(),
                    (a shr 24 and 0xffU).toByte(),
                    (a shr 16 and 0xffU).toByte(),
                    (a shr 8 and 0xffU).toByte(),
                    (a and 0xffU).toByte(),
                    (word shr 24 and 0xffU).toByte(),
                    (word shr 16 and 0xffU).toByte(),
                    (word shr 8 and 0xffU).toByte(),
                    (word and 0xffU).toByte(),
                )
                val r = t.transceive(data)
                // Stops at the first bad acknowledgment and sends nothing to undo the words
                // already written.
                if (r.size != 2) {
                    return false
                }
                if (r[0] != 0x70.toByte() || r[1] != 0x70.toByte()) {
                    return false
                }
                a += 4U
            }
            // Completion command; the device echoes the function index
            val done = byteArrayOf(0x60.toByte(), 0x02.toByte(), 0.toByte(), 0.toByte(), 0.toByte())
            val reply = t.transceive(done)
            if (reply.size != 6) {
                return false
            }
            // Bytes 2 and 3 of the reply must also be zero.
            return reply[0] == 0x60.toByte() &&
                reply[1] == 0x60.toByte() &&
                reply[2] == 0.toByte() &&
                reply[3] == 0.toByte() &&
                reply[4] == fnIdx &&
                reply[5] == 0x60.toByte()
        } catch (_: Exception) {
            return false
        }
    }
}
