/*
 * Builds the commands sent to the lock over NFC. Each command is a list of 32-bit unsigned words.
 * The first word's upper 16 bits give the byte count of the words after it, as USR computes them,
 * and the second word is always a fresh random value. ID, CNT and SEL return plain lists. Every
 * other builder takes eKey and passes its list to AESUtil.encryptUInt with start index 1 and a
 * zero-filled 16-byte array, so the header word stays outside that range. Caller values go into
 * the high bits of a word, and random bits fill the rest.
 */
package com.garrizo.lock.shared.nfc.kmp

import kotlin.random.Random
import kotlin.random.nextUInt

/**
 * Holds no state. Each call draws new random words, so two calls with the same arguments give
 * different lists.
 */
object CMD {
    /**
     * Returns three words: a header counting 8 bytes, a random word and a fixed command word.
     * Unlike the builders from VER on, it needs no key.
     */
    fun ID(): List<UInt> {
        return listOf(
            0x00080001u,
            Random.nextUInt(),
            0x09080005u,
        )
    }

    /**
     * Has the same layout as ID and differs only in the third word.
     */
    fun CNT(): List<UInt> {
        return listOf(
            0x00080001u,
            Random.nextUInt(),
            0x03010030u,
        )
    }

    /**
     * The header counts 12 bytes for the three words after it. The type fills the top byte of the
     * fourth word and 24 random bits fill the rest. For example, type 0x02 with random low bits
     * 0xA1B2C3 gives 0x02A1B2C3. The '+' works like OR because the two parts never overlap.
     */
    fun SEL(type: UByte): List<UInt> {
        return listOf(
            0x000C0001u,
            Random.nextUInt(),
            0x83011900u,
            ((type.toUInt() shl 24) and (255u shl 24)) + (Random.nextUInt() and 0xffffffu),
        )
    }

    /**
     * Returns five words: a header counting 16 bytes, a random word, the command word and two
     * random words. Indices 1 to 4 then cover exactly 16 bytes. Every builder below except USR and
     * KEY follows this shape and passes the same 1 and 4.
     */
    fun VER(eKey: ByteArray): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x07040001u,
                Random.nextUInt(),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * The fourth word is always 0. The seconds value is a Long, and toUInt keeps only its low 32
     * bits.
     */
    fun DT(eKey: ByteArray): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x88081800u,
                0u,
                // Current time in seconds
                (platformGetCurrentTimestamp() / 1000).toUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Worked example for the name "Bob": it encodes to 3 bytes, so padding is 16 - 11 = 5. The 8
     * padded bytes become 2 words. totalDataBytes is 16, giving header 0x00108001, and
     * nameLenField is 0x91031801. The list then has 5 words.
     */
    fun USR(eKey: ByteArray, name: String): List<UInt> {
        val maxNameLength = 20
        // The limit counts UTF-16 chars, not bytes. A name with multibyte chars can therefore
        // encode to more than 20 bytes, and nameLength below uses the byte count.
        require(name.length <= maxNameLength) { "Name length must be at most $maxNameLength" }
        val nameBytes = name.encodeToByteArray()
        val nameLength = nameBytes.size
        // Random padding so that the encrypted words (nonce, name field, name) fill whole 16-byte blocks
        val padding = 16 - (nameLength + 8) % 16
        // When nameLength + 8 is already a multiple of 16, padding is 16, not 0. For example, an
        // 8-byte name gets 16 random bytes, making 24 bytes, 6 name words and header 0x00208001.
        // Each padding byte comes from its own one-byte draw.
        val paddedNameBytes = nameBytes + ByteArray(padding) {
            Random.nextBytes(1)[0]
        }
        // nameLength + padding always equals a multiple of 16 plus 8, so every chunk holds exactly
        // 4 bytes.
        val nameUInts = paddedNameBytes.asIterable().chunked(4).map { ByteArrayBuffer.wrap(it.toByteArray()).getInt().toUInt() }

        // The 8 covers the random word and nameLenField, which precede the name words.
        val totalDataBytes = 8 + nameUInts.size * 4
        val dataLenPrefix = (totalDataBytes.toUInt() shl 16) or 0x8001u
        // The byte length sits in bits 16 to 23. It fits there because 20 chars encode to at most
        // 60 UTF-8 bytes.
        val nameLenField = 0x91000000u or (nameLength.toUInt() shl 16) or 0x1801u
        val data = listOf(
            dataLenPrefix,
            Random.nextUInt(),
            nameLenField,
        ) + nameUInts
        // The range runs from index 1 to the last word, so it grows with the name instead of
        // stopping at 4.
        return AESUtil.encryptUInt(data, 1, data.lastIndex, eKey, ByteArray(16))
    }

    /**
     * Returns nine words: a header counting 32 bytes, a random word, the command word, four key
     * words and two random words. Indices 1 to 8 then give 32 bytes, two 16-byte spans.
     */
    fun KEY(eKey: ByteArray, key: ByteArray): List<UInt> {
        // The size check keeps keyUInts at exactly four words, so the fixed 0x0020 length in the
        // header stays true.
        require(key.size == 16) { "Key size must be 16" }
        val keyUInts = key.asIterable().chunked(4).map { ByteArrayBuffer.wrap(it.toByteArray()).getInt().toUInt() }
        val data = buildList {
            add(0x00208001u)
            add(Random.nextUInt())
            add(0x90101902u)
            addAll(keyUInts)
            // These two random words make the words after the header add up to 32 bytes.
            add(Random.nextUInt())
            add(Random.nextUInt())
        }
        return AESUtil.encryptUInt(data, 1, data.lastIndex, eKey, ByteArray(16))
    }

    fun CHK(eKey: ByteArray): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x10101903u,
                Random.nextUInt(),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Unlike its neighbours, the fourth word here is a fixed constant, not a random value.
     */
    fun STO(eKey: ByteArray): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x87041901u,
                0x82D112E6u,
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Differs from CGR only in the lowest hex digit of the command word.
     */
    fun CGRT(eKey: ByteArray): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x05020011u,
                Random.nextUInt(),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    fun CGR(eKey: ByteArray): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x05020010u,
                Random.nextUInt(),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * The ctrl byte fills the top byte of the fourth word, with 24 random bits below it. ARM and
     * CTRL share this layout, and their command words differ only in the lowest bit.
     */
    fun ARM(eKey: ByteArray, ctrl: UByte): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x83010121u,
                ((ctrl.toUInt() shl 24) and (255u shl 24)) + (Random.nextUInt() and 0xffffffu),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    fun CTRL(eKey: ByteArray, ctrl: UByte): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x83010120u,
                ((ctrl.toUInt() shl 24) and (255u shl 24)) + (Random.nextUInt() and 0xffffffu),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Carries no argument. Both words after the command word are random.
     */
    fun CTRP(eKey: ByteArray): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x03010021u,
                Random.nextUInt(),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Packs value into the top byte of the fourth word, the same way ARM does.
     */
    fun MET(eKey: ByteArray, value: UByte): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x83011000u,
                ((value.toUInt() shl 24) and (255u shl 24)) + (Random.nextUInt() and 0xffffffu),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Puts value in the upper 16 bits of the fourth word, with 16 random bits below. For example,
     * 300 (0x012C) gives 0x012Cxxxx. TTMT, SINSTV, VOLSTV, VOLSPV, TIMONT, TIMOFT and LGS pack the
     * same way and differ only in the command word.
     */
    fun CLPV(eKey: ByteArray, value: UShort): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x85021001u,
                ((value.toUInt() shl 16) and (65535u shl 16)) + (Random.nextUInt() and 0xffffu),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Has the same packing as CLPV with a different command word.
     */
    fun TTMT(eKey: ByteArray, value: UShort): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x85021007u,
                ((value.toUInt() shl 16) and (65535u shl 16)) + (Random.nextUInt() and 0xffffu),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Has the same packing as CLPV with a different command word.
     */
    fun SINSTV(eKey: ByteArray, value: UShort): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x85021006u,
                ((value.toUInt() shl 16) and (65535u shl 16)) + (Random.nextUInt() and 0xffffu),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Differs from VOLSPV only in the lowest hex digit of the command word.
     */
    fun VOLSTV(eKey: ByteArray, value: UShort): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x85021002u,
                ((value.toUInt() shl 16) and (65535u shl 16)) + (Random.nextUInt() and 0xffffu),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    fun VOLSPV(eKey: ByteArray, value: UShort): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x85021003u,
                ((value.toUInt() shl 16) and (65535u shl 16)) + (Random.nextUInt() and 0xffffu),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * TIMONT and TIMOFT differ only in the lowest hex digit of the command word.
     */
    fun TIMONT(eKey: ByteArray, value: UShort): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x85021004u,
                ((value.toUInt() shl 16) and (65535u shl 16)) + (Random.nextUInt() and 0xffffu),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    fun TIMOFT(eKey: ByteArray, value: UShort): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x85021005u,
                ((value.toUInt() shl 16) and (65535u shl 16)) + (Random.nextUInt() and 0xffffu),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Takes no argument apart from the key, like LGD, LGU and LGT.
     */
    fun LGC(eKey: ByteArray): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x05021810u,
                Random.nextUInt(),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Places the index in the upper 16 bits of the fourth word. For example, index 5 gives
     * 0x0005xxxx.
     */
    fun LGS(eKey: ByteArray, index: UShort): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x85021811u,
                ((index.toUInt() shl 16) and (65535u shl 16)) + (Random.nextUInt() and 0xffffu),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Sends two random words after the command word.
     */
    fun LGD(eKey: ByteArray): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x08081813u,
                Random.nextUInt(),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Has the same five-word shape. Only the command word sets it apart.
     */
    fun LGU(eKey: ByteArray): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x11281814u,
                Random.nextUInt(),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }

    /**
     * Has the same five-word shape as LGC, with a different command word.
     */
    fun LGT(eKey: ByteArray): List<UInt> {
        return AESUtil.encryptUInt(
            listOf(
                0x00108001u,
                Random.nextUInt(),
                0x07041812u,
                Random.nextUInt(),
                Random.nextUInt(),
            ),
            1,
            4,
            eKey,
            ByteArray(16)
        )
    }
}
