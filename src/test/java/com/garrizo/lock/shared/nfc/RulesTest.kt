/*
 * Checks the low-level rules under both the plain and the kmp code without Android: AES over a
 * span of words, the big-endian ByteArrayBuffer, the enums' value lookups and the user-name
 * command's header. Every case that must fail goes through invalid, which expects
 * IllegalArgumentException.
 */
package com.garrizo.lock.shared.nfc

import com.garrizo.lock.shared.nfc.kmp.ByteArrayBuffer
import com.garrizo.lock.shared.nfc.kmp.CMD
import com.garrizo.lock.shared.nfc.kmp.CV
import com.garrizo.lock.shared.nfc.kmp.CustomDataConfig
import com.garrizo.lock.shared.nfc.kmp.Met
import com.garrizo.lock.shared.nfc.kmp.UserType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import com.garrizo.lock.shared.nfc.kmp.AESUtil as KmpAESUtil
import com.garrizo.lock.shared.nfc.kmp.Ctrl as KmpCtrl

/** The rules the jobs rest on. */
class RulesTest {
    private fun invalid(block: () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { block() }
    }

    @Test
    fun aesChecksLengthsAndRangesAndRoundTrips() {
        val key = ByteArray(16) { it.toByte() }
        val iv = ByteArray(16)
        // The words are 0x00000000, 0x01010101, and so on up to 0x05050505.
        val list = List(6) { it.toUInt() * 0x01010101u }
        listOf(
            Triple(AESUtil::encryptUInt, AESUtil::decryptUInt, AESUtil::encrypt),
            Triple(KmpAESUtil::encryptUInt, KmpAESUtil::decryptUInt, KmpAESUtil::encrypt),
        ).forEach { (encryptUInt, decryptUInt, encrypt) ->
            val encrypted = encryptUInt(list, 1, 4, key, iv)
            // The span is inclusive: words 1 to 4 (16 bytes, one AES block) change, while words 0
            // and 5 stay as they were.
            assertEquals(listOf(list[0], list[5]), listOf(encrypted[0], encrypted[5]))
            assertNotEquals(list.subList(1, 5), encrypted.subList(1, 5))
            assertEquals(list, decryptUInt(encrypted, 1, 4, key, iv))
            // Each pair is refused: a from below 0, a to past the last index 5, a to before from,
            // and 1 to 2, which is only 8 bytes.
            listOf(-1 to 4, 1 to 6, 4 to 1, 1 to 2).forEach { (from, to) ->
                invalid { encryptUInt(list, from, to, key, iv) }
                invalid { decryptUInt(list, from, to, key, iv) }
            }
            // Each call breaks one length: a 15-byte key, an 8-byte IV, and 15 bytes of data.
            invalid { encrypt(ByteArray(16), key.copyOf(15), iv) }
            invalid { encrypt(ByteArray(16), key, iv.copyOf(8)) }
            invalid { encrypt(ByteArray(15), key, iv) }
        }
    }

    @Test
    fun byteArrayBufferIsBigEndianAndBounded() {
        // putInt writes the high byte first and leaves 2 of the 6 bytes free.
        val buffer = ByteArrayBuffer.allocate(6).putInt(0x01020304)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 0, 0), buffer.bytes)
        // Only 2 bytes remain, so 4 bytes and 3 bytes both fail, while the 2 bytes below fit.
        invalid { buffer.putInt(5) }
        invalid { buffer.putBytes(ByteArray(3)) }
        buffer.putBytes(byteArrayOf(5, 6))
        buffer.rewind()
        assertEquals(0x01020304, buffer.getInt())
        // After getInt the position is 4 of 6, so 4 or 3 more bytes are too many.
        invalid { buffer.getInt() }
        invalid { buffer.getBytes(3) }
        assertArrayEquals(byteArrayOf(5, 6), buffer.getBytes(2))
        // A 5-byte array is refused for this 6-byte buffer.
        invalid { buffer.reset(ByteArray(5)) }
        // FF FF FF FE reads as the signed int -2.
        assertEquals(-2, ByteArrayBuffer.wrap(byteArrayOf(-1, -1, -1, -2)).getInt())
    }

    @Test
    fun lookupsGiveNullForUnknownValues() {
        // An unknown value gives null, not an exception. fromName matches case exactly, so "read"
        // is unknown.
        assertEquals(Ctrl.UNLOCK, Ctrl.fromValue(2u))
        assertNull(Ctrl.fromValue(3u))
        assertEquals(KmpCtrl.LOCK, KmpCtrl.fromValue(1u))
        assertNull(KmpCtrl.fromValue(0u))
        assertEquals(Met.TIMER, Met.fromValue(3u))
        assertNull(Met.fromValue(4u))
        assertEquals(CV.MEDIUM, CV.fromValue(3300u))
        assertNull(CV.fromValue(3100u))
        assertEquals(UserType.SUPERVISOR, UserType.fromValue(0xFEu))
        assertNull(UserType.fromValue(2u))
        assertEquals(CustomDataConfig.READ, CustomDataConfig.fromName("READ"))
        assertNull(CustomDataConfig.fromName("read"))
    }

    @Test
    fun userNamesAreAtMostTwentyCharacters() {
        val key = ByteArray(16)
        // The first word's upper half is 0x10 for one character and 0x20 for twenty. Lock's
        // register reads that as the body's byte count, with 0x8000 as its encrypted flag.
        assertEquals(0x00208001u, CMD.USR(key, "x".repeat(20))[0])
        assertEquals(0x00108001u, CMD.USR(key, "u")[0])
        invalid { CMD.USR(key, "x".repeat(21)) }
    }
}
