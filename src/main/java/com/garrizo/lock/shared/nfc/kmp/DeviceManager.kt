/*
 * Drives a lock over NFC by writing command words to the tag and reading replies back. Every
 * exchange goes through call, which writes and then reads. init must succeed first: it runs a
 * challenge-response exchange and returns the Device that every later method takes. The public
 * operations build lists of CMD words and pass them to transAndCheckResult, which sends them in
 * order, stops at the first failure and hands each reply's payload and index to a callback. The
 * callbacks store parsed values in local variables, which the method reads only after the whole
 * sequence returns OK.
 */
package com.garrizo.lock.shared.nfc.kmp

import kotlin.random.Random
import kotlin.random.nextUInt

object DeviceManager {
    // NFC
    internal suspend fun call(t: NFCTag, d: Device, idx: Byte, content: List<UInt>, size: UInt = 0x10u): Pair<Result, List<UInt>?> {
        return when (NFCUtil.write(t, d.s, idx, content)) {
            false -> Pair(Result.ERROR, null)
            true -> NFCUtil.read(t, d.s, size.toInt()).let {
                when (it) {
                    null -> Pair(Result.ERROR, null)
                    else -> Pair(Result.OK, it)
                }
            }
        }
    }

    /**
     * Sends a random word with idx 2. The reply's word 1 must equal that word xored with a fixed
     * constant. Sixteen reply words are then folded into one answer, sent with idx 1, and the
     * device must reply with word 0 equal to 1. A reply shorter than 16 words throws here, and
     * only init catches that.
     */
    private suspend fun challenge(t: NFCTag, d: Device): Result {
        val r = Random.nextUInt()
        val (err, res) = call(t, d, 2, listOf(r))
        if (err != Result.OK || res == null) return Result.ERROR
        if (res[1] != (r xor 0x12345678u)) return Result.ERROR

        // 加密
        val s = (res[0] shr 0x18) * (res[1] shr 0x10) * (res[2] shr 0x08) * (res[3])
        val c = ((res[4] shr 0x18) + (res[5] shr 0x10) + (res[6] shr 0x08) + (res[7])) xor
                ((res[8] shr 0x18) or (res[9] shr 0x10) or (res[10] shr 0x08) or (res[11])) xor
                ((res[12] shr 0x18) and (res[13] shr 0x10) and (res[14] shr 0x08) and (res[15]))
        // The subtraction also wraps, so a result below zero comes out as a large unsigned value
        // instead of an error.
        val (err2, res2) = call(t, d, 1, listOf(0x2bd16c3du - (s xor c)))
        return if (err2 == Result.OK && res2 != null && res2[0] == 0x1u) Result.OK else Result.ERROR
    }

    /**
     * Every command is sent with idx 0. The failure branches use a plain return, which leaves the
     * whole function from inside the inline fold, so acc stays OK and the first failure is
     * returned directly. The result is ERROR on a transport or callback failure, or UNAUTHORIZED
     * from the status check.
     */
    private suspend fun transAndCheckResult(
        t: NFCTag,
        d: Device,
        contents: List<List<UInt>>,
        size: UInt,
        callback: (res: List<UInt>, idx: Int) -> Boolean
    ): Result {
        return contents
            .withIndex()
            .fold(Result.OK) { acc, (idx, content) ->
                if (acc != Result.OK) return@fold acc

                // Two header words come before the payload, so size counts payload words only, and
                // size 0 reads just the header.
                val (err, res) = call(t, d, 0, content, size + 2u)
                if (err != Result.OK || res == null) return Result.ERROR

                // For example, a status word of 0x0000FFFF gives 0 after shr 0x10 and is reported
                // as UNAUTHORIZED.
                if ((res[1] shr 0x10) == 0u) return Result.UNAUTHORIZED
                // The callback sees only the payload. Indexes 0 and 1 are dropped, so res[2]
                // inside a callback is the fifth word read.
                if (!callback(res.slice(2..res.lastIndex), idx)) return Result.ERROR

                acc
            }
    }

    // PUBLIC

    // 初始化
    suspend fun init(t: NFCTag): Pair<Result, Device?> {
        // Any exception from start, address lookup or challenge becomes ERROR with a null device.
        return try {
            when (NFCUtil.start(t)) {
                true -> NFCUtil.getStartAddress(t).let {
                    when (it) {
                        null -> Pair(Result.ERROR, null)
                        else -> Device(it).let { d ->
                            if (challenge(t, d) == Result.OK) Pair(Result.OK, d) else Pair(Result.ERROR, null)
                        }
                    }
                }

                false -> Pair(Result.ERROR, null)
            }
        } catch (e: Exception) {
            Pair(Result.ERROR, null)
        }
    }

    // 获取信号强度
    suspend fun getRssi(t: NFCTag, d: Device): Pair<Result, UInt?> {
        // Reads one payload word under idx 0x0C. Success requires its upper 16 bits to be zero,
        // and the whole word is returned, for example 0x0000002A gives 42.
        val (err, res) = call(t, d, 0x0C, listOf(0x00u), 1u)
        if (err != Result.OK || res == null) return Pair(Result.ERROR, null)

        return when (val first = res.getOrNull(0)) {
            null -> Pair(Result.ERROR, null)
            else -> when (first shr 0x10) {
                0u -> Pair(Result.OK, first)
                else -> Pair(Result.ERROR, null)
            }
        }
    }

    // 获取设备信息
    suspend fun getInfo(t: NFCTag, d: Device): Pair<Result, DeviceInfo?> {
        var id = 0uL
        var newDevice = false
        val err = transAndCheckResult(
            t, d, listOf(
                CMD.ID(),
                CMD.CNT()
            ), 4u
        ) { res, idx ->
            // 解析结果
            when (idx) {
                // Joins two payload words into a 64-bit id, for example 0x1 and 0x2 give
                // 0x0000000100000002. setKey and enc rely on this value.
                0 -> id = (res[2].toULong() shl 32) or res[3].toULong()
                // The device counts as new when the top byte of payload word 2 is zero.
                1 -> newDevice = (res[2] shr 0x18) == 0u
            }
            true
        }

        return Pair(err, if (err == Result.OK) DeviceInfo(
            id,
            newDevice
        ) else null)
    }

    // 选通
    suspend fun select(t: NFCTag, d: Device, type: UserType): Result {
        return transAndCheckResult(
            t, d, listOf(
                CMD.SEL(type.value)
            ), 0u
        ) { _, _ -> true }
    }

    // 获取版本号
    suspend fun getVersion(t: NFCTag, d: Device, key: ByteArray): Pair<Result, List<UInt>?> {
        var versionCodeList: List<UInt> = listOf()

        val err = transAndCheckResult(
            t, d, listOf(
                CMD.VER(key)
            ), 4u
        ) { res, _ ->
            val versionCode =
                AESUtil.decryptUInt(res, 0, res.lastIndex, key.sliceArray(0..15), ByteArray(16))[2]
            // Each shl/shr pair isolates one byte from high to low, so 0x01020304 becomes [1, 2,
            // 3, 4].
            versionCodeList = listOf(
                versionCode shr 0x18,
                (versionCode shl 0x08) shr 0x18,
                (versionCode shl 0x10) shr 0x18,
                (versionCode shl 0x18) shr 0x18
            )
            true
        }

        return Pair(err, if (err == Result.OK) versionCodeList else null)
    }

    // 设置密钥
    suspend fun setKey(t: NFCTag, d: Device, info: DeviceInfo, key: ByteArray, sKey: ByteArray): Result {
        // Four commands are sent under sKey. Only if all succeed and the id check passes is STO
        // sent as a separate exchange, and its result becomes the method's result.
        return when (val err = transAndCheckResult(
            t, d, listOf(
                CMD.DT(sKey),
                CMD.USR(sKey, "u"),
                CMD.KEY(sKey, key),
                CMD.CHK(sKey)
            ), 8u
        ) { res, idx ->
            when (idx) {
                3 -> {
                    fun dec(src: List<UInt>, k: ByteArray, offset: Int, n: Int): List<UInt> {
                        return AESUtil.decryptUInt(
                            commandList = src, fromIndex = offset, toIndex = n,
                            key = k.sliceArray(0..15), iv = ByteArray(0x10)
                        )
                    }

                    // 解密返回数据
                    val decrypted = dec(res, sKey, 0, res.lastIndex)
                    // The reply is first decrypted with sKey, and part of that output is then
                    // decrypted with key. The id read from the second layer must match info.id,
                    // otherwise the callback returns false and the result is ERROR.
                    val data = dec(decrypted, key, 2, 5)

                    // 检查id是否对应
                    val id = (data[2].toULong() shl 32) or data[3].toULong()
                    id == info.id
                }

                else -> true
            }
        }) {
            Result.OK -> transAndCheckResult(
                t, d, listOf(
                    CMD.STO(sKey)
                ), 0u
            ) { _, _ -> true }

            else -> err
        }
    }

    // 获取电池电量
    suspend fun getChargeLevel(
        t: NFCTag,
        d: Device,
        key: ByteArray
    ): Pair<Result, ChargeLevel?> {
        var threshold = 0u
        var raw = 0u

        val err = transAndCheckResult(
            t, d, listOf(
                CMD.CGRT(key),
                CMD.CGR(key)
            ), 4u
        ) { res, idx ->
            fun dec(): List<UInt> {
                return AESUtil.decryptUInt(
                    commandList = res, fromIndex = 0, toIndex = res.lastIndex,
                    key = key.sliceArray(0..15), iv = ByteArray(0x10)
                )
            }

            // 电量
            when (idx) {
                // Both readings come from the upper 16 bits of decrypted word 2: the first command
                // gives the threshold, the second the raw value.
                0 -> threshold = dec()[2] shr 0x10
                1 -> raw = dec()[2] shr 0x10
            }

            true
        }

        return Pair(
            err,
            if (err == Result.OK)
                try {
                    // Percentage is raw over threshold, for example 300 / 400 * 100 gives 75,
                    // which is not full. Values at or above 100, such as 125 from 500 / 400, set
                    // the full flag.
                    val v = raw.toFloat() / threshold.toFloat() * 100

                    ChargeLevel(
                        v.toInt().toUShort(),
                        v.toInt().toUShort() >= 100u
                    )
                } catch (e: Exception) {
                    null
                }
            else null
        )
    }

    // 执行控制
    suspend fun control(t: NFCTag, d: Device, key: ByteArray, ctrl: Ctrl): Result {
        // The four commands go in this order, and ctrl.value feeds both ARM and CTRL. No payload
        // is read, so success means every status check passed.
        return transAndCheckResult(
            t, d, listOf(
                CMD.DT(key),
                CMD.USR(key, "u"),
                CMD.ARM(key, ctrl.value),
                CMD.CTRL(key, ctrl.value)
            ), 0u
        ) { _, _ -> true }
    }

    // 获取控制进度
    suspend fun getControlProgress(
        t: NFCTag,
        d: Device,
        key: ByteArray
    ): Pair<Result, ControlProgress?> {
        var progress = 0u

        val err = transAndCheckResult(
            t, d, listOf(
                CMD.CTRP(key)
            ), 4u
        ) { res, idx ->
            fun dec(): List<UInt> {
                return AESUtil.decryptUInt(
                    commandList = res, fromIndex = 0, toIndex = res.lastIndex,
                    key = key.sliceArray(0..15), iv = ByteArray(0x10)
                )
            }

            // 进度
            when (idx) {
                // Progress is the top byte of decrypted word 2, and the done flag is set at 100 or
                // above.
                0 -> progress = dec()[2] shr 0x18
            }

            true
        }

        return Pair(
            err,
            if (err == Result.OK)
                ControlProgress(progress.toUShort(), progress >= 100u)
            else null
        )
    }

    // 设置参数
    suspend fun setParameters(t: NFCTag, d: Device, key: ByteArray, p: Parameters): Result {
        // Method, clamping voltage and total runtime are always sent first, followed by the
        // commands for the chosen method.
        val cmdList = mutableListOf(
            CMD.MET(key, p.method.value),
            CMD.CLPV(key, p.clampingVoltage.value),
            CMD.TTMT(key, p.totalMotorRuntime)
        )

        // 填充附加参数
        when (p.method) {
            // SINGLE sends only p1, while VOLTAGE and TIMER send p1 and then p2.
            Met.SINGLE ->
                cmdList += CMD.SINSTV(key, p.p1)

            Met.VOLTAGE ->
                cmdList += listOf(
                    CMD.VOLSTV(key, p.p1),
                    CMD.VOLSPV(key, p.p2)
                )

            Met.TIMER ->
                cmdList += listOf(
                    CMD.TIMONT(key, p.p1),
                    CMD.TIMOFT(key, p.p2)
                )
        }

        return transAndCheckResult(t, d, cmdList, 0u) { _, _ -> true }

    }

    // 设备日志
    suspend fun getLog(t: NFCTag, d: Device, key: ByteArray): Pair<Result, List<DeviceLog>?> {
        var count = 0u
        val result = ArrayList<DeviceLog>()

        when (val err = transAndCheckResult(
            t, d, listOf(
                CMD.LGC(key)
            ), 4u
        ) { res, idx ->
            if (idx == 0) {
                fun dec(): List<UInt> {
                    return AESUtil.decryptUInt(
                        commandList = res, fromIndex = 0, toIndex = res.lastIndex,
                        key = key.sliceArray(0..15), iv = ByteArray(0x10)
                    )
                }

                // The entry count is the upper 16 bits of decrypted word 2. A count of 0 skips the
                // loop and returns an empty list with OK.
                count = dec()[2] shr 0x10
            }

            true
        }) {
            Result.OK -> {
                // Each entry needs its own four-command exchange. LGS selects entry i, and its
                // reply is ignored (idx 0). A failure on any entry returns that error and discards
                // the entries already collected.
                for (i in 0u until count) {
                    var timestamp = 0uL
                    var name = ""
                    var action: Ctrl? = null

                    when (val err = transAndCheckResult(
                        t, d, listOf(
                            CMD.LGS(key, i.toUShort()),
                            CMD.LGD(key),
                            CMD.LGU(key),
                            CMD.LGT(key)
                        ), 8u
                    ) { res, idx ->
                        if (idx > 0) {
                            fun dec(): List<UInt> {
                                return AESUtil.decryptUInt(
                                    commandList = res, fromIndex = 0, toIndex = res.lastIndex,
                                    key = key.sliceArray(0..15), iv = ByteArray(0x10)
                                )
                            }

                            val recv = dec()

                            if (idx == 1)
                                timestamp = (recv[2].toULong() shl 32) or recv[3].toULong()

                            if (idx == 2) {
                                // The name length is bits 16 to 23 of word 1, for example
                                // 0x00050000 gives 5.
                                val l = ((recv[1] shl 8) shr 24).toInt()
                                // Words from index 2 are split into 4 bytes each and joined, then
                                // cut to l bytes and decoded as UTF-8.
                                name = recv.slice(2 until recv.size)
                                    .map {
                                        ByteArrayBuffer.allocate(4).putInt(it.toInt()).bytes
                                    }
                                    .fold(byteArrayOf()) { total, next -> total + next }
                                    .sliceArray(0 until l)
                                    .decodeToString()
                            }

                            if (idx == 3)
                                // The action comes from the low byte of word 2 and may be null, as
                                // the nullable type allows.
                                action = Ctrl.fromValue(recv[2].toUByte())
                        }

                        true
                    }) {
                        Result.OK -> result.add(
                            DeviceLog(
                                timestamp, name, action
                            )
                        )

                        else -> return Pair(err, null)
                    }
                }
            }

            else -> return Pair(err, null)
        }

        return Pair(Result.OK, result)
    }

    // 字符串转换(截断、补齐16位)
    fun toFixed16(input: String): ByteArray {
        // The string is UTF-8 encoded, then padded with zero bytes or cut to exactly 16. "abc"
        // gives 3 bytes plus 13 zeros, and a cut can split a multi-byte character.
        val bytes = input.encodeToByteArray()
        return if (bytes.size < 16) {
            bytes + ByteArray(16 - bytes.size)
        } else if (bytes.size > 16) {
            bytes.copyOfRange(0, 16)
        } else {
            bytes
        }
    }

    // id格式化加密
    fun enc(key: ByteArray, info: DeviceInfo): ByteArray {
        val data = ByteArray(0x10)
        // The 64-bit id is written high byte first into both halves, so 0x0102030405060708 gives
        // 01 to 08 twice before encryption with key.
        for (i in 0 until 0x08) {
            data[i] = (info.id shr (8 * (7 - i)) and 0xFFu).toByte()
            data[i + 0x08] = (info.id shr (8 * (7 - i)) and 0xFFu).toByte()
        }

        return AESUtil.encrypt(data, key, ByteArray(0x10))
    }
}
