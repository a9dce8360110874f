/*
 * Drives an NFC-A tag through a request/response protocol: each operation writes a list of 32-bit
 * words at an index byte and reads the reply back through NFCUtil. init must succeed first,
 * because it runs the random challenge exchange and returns the Device that every other call
 * takes. Most public calls pass lists of CMD words through transAndCheckResult, which sends them
 * in order and stops at the first failure. Their callbacks decrypt the reply with AESUtil and
 * write into local variables, which become the returned value only when the overall Result is OK.
 */
package com.garrizo.lock.shared.nfc

import android.nfc.tech.NfcA
import com.garrizo.lock.shared.nfc.kmp.CMD
import com.garrizo.lock.shared.nfc.kmp.Met
import kotlin.random.Random
import kotlin.random.nextUInt

/**
 * A stateless object: all session state lives in the NfcA handle and the Device passed into each
 * call.
 */
object DeviceManager {

    /**
     * A reply is read only after the write reports success. OK always comes with a non-null word
     * list, and ERROR always comes with null, so callers check both.
     */
    private fun sendCommand(
        nfc: NfcA,
        device: Device,
        index: UByte,
        content: List<UInt>,
    ): Pair<Result, List<UInt>?> {
        return if (
            NFCUtil.write(
                nfc,
                device.s,
                index.toByte(),
                content,
            )
        ) {
            // The 16 passed here is forwarded unchanged; the length of the returned list comes
            // from NFCUtil.read, and the callers index into it without checking its size.
            val res = NFCUtil.read(nfc, device.s, 16)
            if (res != null) {
                Pair(Result.OK, res)
            } else {
                Pair(Result.ERROR, null)
            }
        } else {
            Pair(Result.ERROR, null)
        }
    }

    /**
     * Two-step handshake. It sends a fresh random word at index 2, checks the echo in reply word
     * 1, derives an answer from all 16 reply words, and sends that answer at index 1. Any mismatch
     * gives ERROR.
     */
    private fun challenge(nfc: NfcA, device: Device): Result {
        val randomValue = Random.nextUInt()
        val (result1, data1) = sendCommand(
            nfc,
            device,
            2u,
            listOf(
                randomValue,
            ),
        )

        // A reply shorter than 16 words makes the indexing below throw. When called from init,
        // that exception is caught there and turned into ERROR.
        return if (result1 == Result.OK && data1 != null) {

            if (data1[1] != randomValue.xor(0x12345678u)) {
                Result.ERROR
            } else {
                // Each group takes four words, shifts them right by 24, 16, 8 and 0 bits, and
                // combines them. c0 multiplies them, c1 adds them, c2 ORs them and c3 ANDs them.
                // Every UInt operation wraps modulo 2^32.
                val c0 = data1[0].shr(24)
                    .times(data1[1].shr(16))
                    .times(data1[2].shr(8))
                    .times(data1[3])
                val c1 = data1[4].shr(24)
                    .plus(data1[5].shr(16))
                    .plus(data1[6].shr(8))
                    .plus(data1[7])
                val c2 = data1[8].shr(24)
                    .or(data1[9].shr(16))
                    .or(data1[10].shr(8))
                    .or(data1[11])
                val c3 = data1[12].shr(24)
                    .and(data1[13].shr(16))
                    .and(data1[14].shr(8))
                    .and(data1[15])
                // The subtraction is unsigned and wraps, so a xor result larger than the constant
                // still gives a valid UInt instead of a negative number.
                val challengeValue = (735145021u - c0.xor(c1).xor(c2).xor(c3))
                val (result2, data2) = sendCommand(
                    nfc,
                    device,
                    1u,
                    listOf(
                        challengeValue
                    ),
                )
                // The device accepts the answer only when the first word of its reply is exactly
                // 1.
                if (result2 == Result.OK && data2 != null && data2[0] == 1u) {
                    Result.OK
                } else {
                    Result.ERROR
                }
            }
        } else {
            Result.ERROR
        }
    }

    /**
     * Folds over the commands in order, always at index 0. Once the accumulator stops being OK,
     * the remaining commands are not sent and that first non-OK Result is returned. The callback
     * receives the trimmed reply and the command's position in contents.
     */
    private fun transAndCheckResult(
        nfc: NfcA,
        device: Device,
        contents: List<List<UInt>>,
        callback: (List<UInt>, Int) -> Boolean,
    ) = contents.foldIndexed(Result.OK) { idx, acc, it ->
        if (acc == Result.OK) {
            val (result, data) = sendCommand(
                nfc,
                device,
                0u,
                it,
            )
            if (result == Result.OK && data != null) {
                // Drops reply word 0 and keeps at most words 1 through 9. So res[3] in a callback
                // is reply word 4, and so on.
                val res = data.slice(1..minOf(9, data.lastIndex))
                // A first kept word whose upper 16 bits are zero is read as a refusal. For
                // example, 0x0000FFFF gives UNAUTHORIZED even if the callback would accept the
                // reply.
                if (res[0].shr(16) == 0u) {
                    Result.UNAUTHORIZED
                } else if (callback(res, idx)) {
                    acc
                } else {
                    Result.ERROR
                }
            } else {
                Result.ERROR
            }
        } else {
            acc
        }
    }

    /**
     * Every failure path, including any exception thrown by NFCUtil or by challenge, is folded
     * into (ERROR, null). A Device is returned only after the challenge passes.
     */
    fun init(t: NfcA): Pair<Result, Device?> {
        return try {
            val isStarted = NFCUtil.start(t)
            if (isStarted) {
                val startAddress = NFCUtil.getStartAddress(t)
                if (startAddress != null) {
                    val device = Device(startAddress)
                    if (challenge(t, device) == Result.OK) {
                        Pair(Result.OK, device)
                    } else {
                        Pair(Result.ERROR, null)
                    }
                } else {
                    Pair(Result.ERROR, null)
                }
            } else {
                Pair(Result.ERROR, null)
            }
        } catch (e: Exception) {
            Pair(Result.ERROR, null)
        }
    }

    /**
     * Sends index 12 with a single zero word and reads the first reply word as the value.
     */
    fun getRssi(t: NfcA, d: Device): Pair<Result, UInt?> {
        val (result, data) = sendCommand(t, d, 12u, listOf(0u))

        return if (result == Result.OK && data != null) {
            data.getOrNull(0)
                ?.let {
                    // The value is accepted only if its upper 16 bits are zero. For example,
                    // 0x0000004A gives (OK, 74), while 0x0001004A, or an empty reply, falls
                    // through to the final (ERROR, null).
                    if (it.shr(16) == 0u) it else null
                }
                ?.let { Pair(Result.OK, it) }
        } else {
            Pair(Result.ERROR, null)
        } ?: Pair(Result.ERROR, null)
    }

    /**
     * The callback fills id and isNew one command at a time, and they are wrapped into DeviceInfo
     * only when both commands succeed.
     */
    fun getInfo(t: NfcA, d: Device): Pair<Result, DeviceInfo?> {
        var id = 0uL
        var isNew = false
        val result = transAndCheckResult(
            t,
            d,
            listOf(
                CMD.ID(),
                CMD.CNT(),
            ),
        ) { res, idx ->
            when (idx) {
                // Builds a 64-bit id from two words: res[3] gives the high half and res[4] the low
                // half. For example, 0x00000001 and 0x00000002 give 0x0000000100000002.
                0 -> id = (res[3].toULong() and 0xFFFFFFFFu).shl(32) or
                        (res[4].toULong() and 0xFFFFFFFFu)

                // isNew is true when the top byte of res[3] is zero.
                1 -> isNew = (res[3].shr(24)) == 0u
            }
            true
        }
        return Pair(
            result,
            if (result == Result.OK) {
                DeviceInfo(
                    id,
                    isNew,
                )
            } else {
                null
            },
        )
    }

    /**
     * Success depends only on the status checks inside transAndCheckResult; the reply contents are
     * ignored.
     */
    fun select(t: NfcA, d: Device, type: UByte): Result {
        return transAndCheckResult(
            t,
            d,
            listOf(
                CMD.SEL(type),
            ),
        ) { _, _ -> true }
    }

    /**
     * The reply is decrypted with the first 16 bytes of key, which must be at least 16 bytes long
     * or slice throws.
     */
    fun getVersion(t: NfcA, d: Device, key: ByteArray): Pair<Result, List<UInt>?> {
        var versionCodeList = listOf<UInt>()
        val result = transAndCheckResult(
            t,
            d,
            listOf(
                CMD.VER(key),
            ),
        ) { res, _ ->
            val decrypted = AESUtil.decryptUInt(
                res,
                1,
                res.lastIndex,
                key.slice(0..15).toByteArray(),
                ByteArray(16),
            )
            // Splits the decrypted word 3 into its four bytes, most significant first. For
            // example, 0x01020304 becomes [1, 2, 3, 4].
            versionCodeList = decrypted[3].let { fixed ->
                listOf(
                    fixed.shr(24),
                    fixed.shl(8).shr(24),
                    fixed.shl(16).shr(24),
                    fixed.shl(24).shr(24),
                )
            }
            true
        }
        return Pair(
            result,
            if (result == Result.OK) {
                versionCodeList
            } else {
                null
            },
        )
    }

    /**
     * DT, USR, KEY and CHK are sent with sKey, and STO is sent only after all four succeed. The
     * key change therefore depends on the device echoing the expected id.
     */
    fun setKey(
        t: NfcA,
        d: Device,
        info: DeviceInfo,
        key: ByteArray,
        sKey: ByteArray,
    ): Result {
        val res1 = transAndCheckResult(
            t,
            d,
            listOf(
                CMD.DT(sKey),
                CMD.USR(sKey, "user"),
                CMD.KEY(sKey, key),
                CMD.CHK(sKey),
            ),
        ) { res, idx ->
            if (idx == 3) {
                // The CHK reply is decrypted twice: first as a whole with sKey, then words 3 to 6
                // of that result again with key. Words 3 and 4 of the second result form the id.
                val decrypted = AESUtil.decryptUInt(
                    res,
                    1,
                    res.lastIndex,
                    sKey.slice(0..15).toByteArray(),
                    ByteArray(16),
                )
                val decrypted1 = AESUtil.decryptUInt(
                    decrypted,
                    3,
                    6,
                    key.slice(0..15).toByteArray(),
                    ByteArray(16),
                )
                val id = (decrypted1[3].toULong().and(0xFFFFFFFFu))
                    .shl(32)
                    .or(decrypted1[4].toULong().and(0xFFFFFFFFu))
                // Returning false here turns an id mismatch into ERROR, which stops STO from being
                // sent.
                id == info.id
            } else {
                true
            }
        }
        return if (res1 == Result.OK) {
            transAndCheckResult(
                t,
                d,
                listOf(
                    CMD.STO(sKey),
                ),
            ) { _, _ -> true }
        } else {
            res1
        }
    }

    /**
     * Reads two 16-bit values, threshold and then raw, each from the top half of decrypted word 3,
     * and reports raw as a percentage of threshold.
     */
    fun getChargeLevel(
        t: NfcA,
        d: Device,
        key: ByteArray,
    ): Pair<Result, ChargeLevel?> {
        var threshold = 0u
        var raw = 0u
        val result = transAndCheckResult(
            t,
            d,
            listOf(
                CMD.CGRT(key),
                CMD.CGR(key),
            ),
        ) { res, idx ->
            val decrypted = AESUtil.decryptUInt(
                res,
                1,
                res.lastIndex,
                key.slice(0..15).toByteArray(),
                ByteArray(16),
            )
            when (idx) {
                0 -> threshold = decrypted[3].shr(16)
                1 -> raw = decrypted[3].shr(16)
            }
            true
        }
        return Pair(
            result,
            if (result == Result.OK) {
                try {
                    // The percentage is truncated toward zero. For example, raw 150 and threshold
                    // 200 give 75, which is not full, while raw 220 gives 110, which counts as
                    // full.
                    val chargeLevel =
                        (raw.toFloat().div(threshold.toFloat()).times(100)).toInt().toUShort()
                    ChargeLevel(
                        chargeLevel,
                        chargeLevel >= 100u,
                    )
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            },
        )
    }

    /**
     * The four commands go out in fixed order, so CTRL is never sent if DT, USR or ARM fails. The
     * reply contents are not inspected.
     */
    fun control(
        t: NfcA,
        d: Device,
        key: ByteArray,
        ctrl: Ctrl,
    ): Result {
        return transAndCheckResult(
            t,
            d,
            listOf(
                CMD.DT(key),
                CMD.USR(key, "user"),
                CMD.ARM(key, ctrl.value),
                CMD.CTRL(key, ctrl.value),
            ),
        ) { _, _ -> true }
    }

    /**
     * Progress is the top byte of decrypted word 3. For example, 0x64000000 gives 100, which marks
     * the control as finished.
     */
    fun getControlProgress(
        t: NfcA,
        d: Device,
        key: ByteArray,
    ): Pair<Result, ControlProgress?> {
        var progress = 0u
        val result = transAndCheckResult(
            t,
            d,
            listOf(
                CMD.CTRP(key),
            ),
        ) { res, idx ->
            val decrypted = AESUtil.decryptUInt(
                res,
                1,
                res.lastIndex,
                key.slice(0..15).toByteArray(),
                ByteArray(16),
            )
            if (idx == 0) {
                progress = decrypted[3].shr(24)
            }
            true
        }
        return Pair(
            result,
            if (result == Result.OK) {
                ControlProgress(
                    progress.toUShort(),
                    progress >= 100u,
                )
            } else {
                null
            },
        )
    }

    /**
     * The three common settings are always sent first, followed by the settings for the chosen
     * method. For SINGLE, p2 is not sent.
     */
    fun setParameters(
        t: NfcA,
        d: Device,
        key: ByteArray,
        p: Parameters,
    ): Result {
        val commands: MutableList<List<UInt>> = mutableListOf(
            CMD.MET(key, p.method.value),
            CMD.CLPV(key, p.clampingVoltage.value),
            CMD.TTMT(key, p.totalMotorRuntime),
        )
        when (p.method) {
            Met.SINGLE -> commands += CMD.SINSTV(key, p.p1)
            Met.VOLTAGE -> {
                commands += CMD.VOLSTV(key, p.p1)
                commands += CMD.VOLSPV(key, p.p2)
            }

            Met.TIMER -> {
                commands += CMD.TIMONT(key, p.p1)
                commands += CMD.TIMOFT(key, p.p2)
            }
        }
        return transAndCheckResult(
            t,
            d,
            commands,
        ) { _, _ -> true }
    }

    /**
     * Reads the entry count, then fetches each entry with four commands. Any failure returns that
     * Result and discards the entries already collected. A count of zero returns (OK, empty list).
     */
    fun getLog(
        t: NfcA,
        d: Device,
        key: ByteArray,
    ): Pair<Result, List<DeviceLog>?> {
        var count = 0u
        val logs = mutableListOf<DeviceLog>()
        val result1 = transAndCheckResult(
            t,
            d,
            listOf(
                CMD.LGC(key),
            ),
        ) { res, idx ->
            if (idx == 0) {
                // The count is the top 16 bits, so it is at most 65535 and i.toUShort() below
                // never truncates.
                count = AESUtil.decryptUInt(
                    res,
                    1,
                    res.lastIndex,
                    key.slice(0..15).toByteArray(),
                    ByteArray(16),
                )[3]
                    .shr(16)
            }
            true
        }
        if (result1 != Result.OK) {
            return Pair(result1, null)
        }

        for (i in 0u until count) {
            var timestamp = 0uL
            var username = ""
            var ctrl: Ctrl? = null
            // LGS selects entry i, so its reply is not decrypted or used. LGD, LGU and LGT then
            // give the timestamp, the username and the control value.
            val result2 = transAndCheckResult(
                t,
                d,
                listOf(
                    CMD.LGS(key, i.toUShort()),
                    CMD.LGD(key),
                    CMD.LGU(key),
                    CMD.LGT(key),
                ),
            ) { res, idx ->
                if (idx > 0) {
                    val decrypted = AESUtil.decryptUInt(
                        res,
                        1,
                        res.lastIndex,
                        key.slice(0..15).toByteArray(),
                        ByteArray(16),
                    )
                    if (idx == 1) {
                        timestamp = (decrypted[3].toULong().and(0xFFFFFFFFu))
                            .shl(32)
                            .or(decrypted[4].toULong().and(0xFFFFFFFFu))
                    }
                    if (idx == 2) {
                        var bytes = byteArrayOf()
                        // The length is bits 16 to 23 of decrypted word 2. For example, 0x00050000
                        // gives 5.
                        val length = decrypted[2].shl(8).shr(24).toInt()
                        // Words from index 3 onward are unpacked into bytes, most significant byte
                        // first, and only the first length bytes are decoded as UTF-8.
                        decrypted.forEachIndexed { index, v ->
                            if (index >= 3) {
                                bytes += v.shr(24).toByte()
                                bytes += v.shr(16).toByte()
                                bytes += v.shr(8).toByte()
                                bytes += v.toByte()
                            }
                        }
                        username = String(bytes.sliceArray(0 until length), Charsets.UTF_8)
                    }
                    if (idx == 3) {
                        // Only the low byte of decrypted word 3 is passed to Ctrl.fromValue, and
                        // the result is stored as nullable.
                        ctrl = Ctrl.fromValue(decrypted[3].toUByte())
                    }
                }
                true
            }
            if (result2 != Result.OK) {
                return Pair(result2, null)
            }
            logs += DeviceLog(
                timestamp,
                username,
                ctrl,
            )
        }
        return Pair(Result.OK, logs)
    }

    /**
     * Pads or cuts the UTF-8 bytes to exactly 16. For example, "abc" becomes 3 bytes followed by
     * 13 zero bytes. The cut counts bytes, so it can split a multi-byte character.
     */
    fun toFixed16(input: String): ByteArray {
        val bytes = input.encodeToByteArray()
        return if (bytes.size < 16) {
            bytes + ByteArray(16 - bytes.size)
        } else if (bytes.size > 16) {
            bytes.copyOfRange(0, 16)
        } else {
            bytes
        }
    }

    /**
     * Writes the 64-bit id big-endian into bytes 0 to 7 and again into bytes 8 to 15, then
     * encrypts the 16-byte block with key. For example, id 0x0102030405060708 gives 01 to 08
     * followed by 01 to 08 again.
     */
    fun enc(key: ByteArray, info: DeviceInfo): ByteArray {
        val result = ByteArray(16)
        for (i in 0 until 8) {
            result[i] = ((info.id shr 8 * (7 - i)) and 0xFFu).toByte()
            result[i + 8] = ((info.id shr 8 * (7 - i)) and 0xFFu).toByte()
        }
        return AESUtil.encrypt(
            result,
            key,
            ByteArray(16),
        )
    }
}
