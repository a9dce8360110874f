/*
 * Stand-in for the NFC-powered lock, a device that is not here. It answers the NfcA frames that the
 * library sends from its own state, as shared/lock-protocol.md describes; only what the library
 * uses. Tests and the example reach it through ShadowNfcA.
 */
package com.garrizo.lock.stubs

import java.io.IOException
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import kotlin.random.nextUInt

/**
 * A lock made with its id and its supervisor secret (16 bytes). It has no user key until one is
 * stored, and reports itself new until then.
 */
class Lock(val id: ULong, private val supervisorKey: ByteArray, private val rssi: UInt = 0x4Au) {
    data class Entry(val time: ULong, val user: String, val ctrl: UInt)

    private val start = 0x2000u
    private val memory = HashMap<UInt, UInt>()
    private val chargeThreshold = 400u
    private var charge = 0u
    private var supervisor = false
    private var expected: UInt? = null
    private var pendingKey: ByteArray? = null
    var userKey: ByteArray? = null
        private set
    private var clock = 0uL
    private var user = ""
    private var armed = 0u
    /** 1 locked, 2 unlocked, 0 never moved. */
    var bolt = 0u
        private set
    private var progress = 0u
    /** Stored parameters by register. */
    val parameters = HashMap<UInt, UInt>()
    private val log = mutableListOf<Entry>()
    private var pick = 0
    private var customData = List(14) { 0u }

    fun transceive(frame: ByteArray): ByteArray {
        val cmd = frame[0].toInt() and 0xFF
        return when {
            cmd == 0x47 && frame.size == 2 && frame[1] == 0x11.toByte() -> {
                // the field powers the lock anew
                supervisor = false
                charge = 0u
                byteArrayOf(0x47, 0x47)
            }
            cmd == 0x60 && frame.size == 5 && frame[1] == 0.toByte() -> byteArrayOf(0x60) + bytes(start) + 0x60
            cmd == 0x60 && frame.size == 5 && frame[1] == 2.toByte() -> {
                val f = (memory[start] ?: 0u) and 0xFFu
                run(f).forEachIndexed { i, w -> memory[start + 4u * i.toUInt()] = w }
                byteArrayOf(0x60, 0x60, 0, 0, f.toByte(), 0x60)
            }
            cmd == 0x70 && frame.size == 9 -> {
                memory[word(frame, 1)] = word(frame, 5)
                byteArrayOf(0x70, 0x70)
            }
            cmd == 0x80 && frame.size == 5 -> byteArrayOf(0x80.toByte()) + bytes(memory[word(frame, 1)] ?: 0u) + 0x80.toByte()
            else -> throw IOException("Transceive failed")
        }
    }

    private fun arg(i: Int) = memory[start + 4u * (i + 1).toUInt()] ?: 0u

    private fun run(f: UInt): List<UInt> = when (f) {
        0u -> register()
        1u -> listOf(if (arg(0) == expected) 1u else 0u)
        2u -> challenge(arg(0))
        4u -> {
            if (arg(0) == 1u) customData = List(14) { arg(it + 1) }
            listOf(arg(0), 0u) + customData
        }
        12u -> listOf(rssi and 0xFFFFu)
        else -> listOf(0u)
    }

    private fun challenge(r: UInt): List<UInt> {
        val w = List(16) { if (it == 1) r xor 0x12345678u else Random.nextUInt() }
        val c0 = (w[0] shr 24) * (w[1] shr 16) * (w[2] shr 8) * w[3]
        val c1 = (w[4] shr 24) + (w[5] shr 16) + (w[6] shr 8) + w[7]
        val c2 = (w[8] shr 24) or (w[9] shr 16) or (w[10] shr 8) or w[11]
        val c3 = (w[12] shr 24) and (w[13] shr 16) and (w[14] shr 8) and w[15]
        expected = 735145021u - (c0 xor c1 xor c2 xor c3)
        return w
    }

    /** Function 0: a register command; w1 = status (0: refused), w2..w9 the body. */
    private fun register(): List<UInt> {
        val refused = listOf(0u, 0u)
        val head = arg(0)
        val size = (head shr 16).toInt() / 4
        val encrypted = head and 0x8000u != 0u
        val key = if (supervisor) supervisorKey else userKey
        if (size < 2 || encrypted && (key == null || size % 4 != 0)) return refused
        val body = List(size) { arg(it + 1) }.let { if (encrypted) crypt(Cipher.DECRYPT_MODE, key!!, it) else it }
        val op = body[1]
        val plain = op and 0xFF00FFFFu in setOf(0x09000005u, 0x03000030u, 0x83001900u)
        if (!plain && !encrypted) return refused
        val answer = access(op, body.drop(2)) ?: return refused
        val out = (listOf(body[0], if (op shr 24 == 0x11u) op and 0xFF00FFFFu or (answer.size.toUInt() shl 16) else op) +
            words(answer)).take(8).let { it + List(8 - it.size) { 0u } }
        return listOf(0u, 0x10000u) + if (encrypted) crypt(Cipher.ENCRYPT_MODE, key!!, out) else out
    }

    /** Reads or writes the register that op names; null refuses it. Answers the value's bytes. */
    private fun access(op: UInt, v: List<UInt>): ByteArray? {
        val u8 = v.getOrElse(0) { 0u } shr 24
        val u16 = v.getOrElse(0) { 0u } shr 16
        val none = ByteArray(0)
        return when (op and 0xFF00FFFFu) {
            0x09000005u -> longBytes(id)
            0x03000030u -> byteArrayOf(if (userKey == null) 0 else 1)
            0x83001900u -> none.also { supervisor = u8 == 0xFEu }
            0x07000001u -> bytes(0x01020304u)
            0x88001800u -> none.also { clock = (v[0].toULong() shl 32) or v[1].toULong() }
            0x91001801u -> none.also { user = String(words(v).copyOf(((op shr 16) and 0xFFu).toInt())) }
            0x90001902u -> none.also { pendingKey = words(v.take(4)) }
            0x10001903u -> pendingKey?.let { words(crypt(Cipher.ENCRYPT_MODE, it, List(4) { i -> (id shr (if (i % 2 == 0) 32 else 0)).toUInt() })) }
            0x87001901u -> if (v[0] == 0x82D112E6u && pendingKey != null) none.also { userKey = pendingKey } else null
            0x05000011u -> bytes(chargeThreshold shl 16)
            0x05000010u -> {
                charge = minOf(charge + chargeThreshold / 4u, chargeThreshold)
                bytes(charge shl 16)
            }
            0x83000121u -> none.also { armed = u8 }
            0x83000120u -> if (u8 == armed && u8 in 1u..2u) none.also {
                bolt = u8
                progress = 0u
                armed = 0u
                log += Entry(clock, user, u8)
            } else null
            0x03000021u -> {
                progress = minOf(progress + 25u, 100u)
                byteArrayOf(progress.toByte())
            }
            0x83001000u -> none.also { parameters[0x1000u] = u8 }
            in 0x85001001u..0x85001007u -> none.also { parameters[op and 0xFFFFu] = u16 }
            0x05001810u -> bytes(log.size.toUInt() shl 16)
            0x85001811u -> if (u16.toInt() < log.size) none.also { pick = u16.toInt() } else null
            0x08001813u -> log.getOrNull(pick)?.let { longBytes(it.time) }
            0x11001814u -> log.getOrNull(pick)?.user?.toByteArray()
            0x07001812u -> log.getOrNull(pick)?.let { bytes(it.ctrl) }
            else -> null
        }
    }

    private fun crypt(mode: Int, key: ByteArray, data: List<UInt>): List<UInt> {
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
        val out = ByteBuffer.wrap(cipher.doFinal(words(data)))
        return List(data.size) { out.int.toUInt() }
    }

    private fun word(frame: ByteArray, at: Int) = ByteBuffer.wrap(frame, at, 4).int.toUInt()

    private fun bytes(w: UInt) = ByteBuffer.allocate(4).putInt(w.toInt()).array()

    private fun longBytes(v: ULong) = ByteBuffer.allocate(8).putLong(v.toLong()).array()

    /** Words to big-endian bytes. */
    private fun words(v: List<UInt>) = v.fold(ByteArray(0)) { acc, w -> acc + bytes(w) }

    /** Bytes to big-endian words, the last one padded with zeros. */
    private fun words(b: ByteArray): List<UInt> {
        val buf = ByteBuffer.wrap(b.copyOf((b.size + 3) / 4 * 4))
        return List(buf.capacity() / 4) { buf.int.toUInt() }
    }
}
