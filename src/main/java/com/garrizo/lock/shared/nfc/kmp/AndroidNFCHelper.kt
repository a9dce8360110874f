/*
 * Connects Android reader mode to the shared NFCHelper. After onResume enables NFC-A reader mode,
 * each discovered tag is passed to nfcHelper.process on an IO coroutine, and getNFCTag wraps the
 * connected NfcA as an NFCTag. Action methods only give nfcHelper a task through setTask, and the
 * task's result lambdas turn outcomes into AndroidNFCCallbacks calls. onDestroy cancels the scope,
 * so tags that arrive afterwards are not processed.
 */
package com.garrizo.lock.shared.nfc.kmp

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA

import com.garrizo.lock.shared.nfc.kmp.example.CallFunctionTask
import com.garrizo.lock.shared.nfc.kmp.example.ControlTask
import com.garrizo.lock.shared.nfc.kmp.example.NFCCallbacks
import com.garrizo.lock.shared.nfc.kmp.example.NFCHelper
import com.garrizo.lock.shared.nfc.kmp.example.SetKeyTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AndroidNFCHelper(
    private val activity: Activity,
    private val callback: AndroidNFCCallbacks
) : NfcAdapter.ReaderCallback {

    /**
     * SupervisorJob keeps one failing tag session from cancelling the scope, so later tags can
     * still be processed.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Looked up on first use. NfcAdapter.getDefaultAdapter gives null on a device without NFC, and
     * then onResume and onPause do nothing.
     */
    private val nfcAdapter: NfcAdapter? by lazy {
        NfcAdapter.getDefaultAdapter(activity)
    }

    private val nfcCallbacks = object : NFCCallbacks {
        override fun onDiscovered(info: DeviceInfo, rssi: UInt?) {
            callback.discovered(info.id.toLong(), info.isNew, rssi?.toInt())
        }

        override fun onFinished() {
            callback.finished()
        }
    }

    // NFCHelper 实例，用于处理实际的 NFC 交互
    private val nfcHelper = object : NFCHelper(nfcCallbacks) {

        // Gives null when the parameter is not an NfcA, or when connecting or setting the timeout
        // throws, so a failure shows up as a missing tag rather than an exception.
        override suspend fun getNFCTag(parameter: Any?): NFCTag? {
            return try {
                (parameter as? NfcA)?.let { nfcA ->
                    nfcA.connect()
                    // The timeout is in milliseconds and applies to each transceive call on this
                    // connection.
                    nfcA.timeout = 200
                    object : NFCTag {
                        override suspend fun transceive(data: ByteArray): ByteArray {
                            return nfcA.transceive(data)
                        }
                    }
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    override fun onTagDiscovered(tag: Tag?) {
        scope.launch {
            // The NfcA that getNFCTag connects is closed when the session ends.
            tag?.let { NfcA.get(it) }.use { nfcHelper.process(it) }
        }
    }

    fun onResume() {
        nfcAdapter?.enableReaderMode(
            activity,
            this,
            NfcAdapter.FLAG_READER_NFC_A,  // 只监听 NFC-A 类型的卡
            null
        )
    }

    fun onPause() {
        nfcAdapter?.disableReaderMode(activity)
    }

    fun onDestroy() {
        scope.cancel()
    }

    /**
     * Hands nfcHelper a null task in place of any task set by the action methods.
     */
    fun cancel() {
        nfcHelper.setTask(null)
    }

    /**
     * Shared by lock and unlock. ctrl is passed back in controlling so the receiver can tell which
     * action the progress belongs to.
     */
    private fun control(password: String, ctrl: Ctrl) {
        nfcHelper.setTask(
            ControlTask(
                password = password,
                ctrl = ctrl,
                chargeCallback = { result, level ->
                    callback.charging(result, level?.level?.toInt()?.and(0xFFFF))
                },
                controlCallback = { result, progress ->
                    callback.controlling(
                        result,
                        progress?.progress?.toInt()?.and(0xFFFF),
                        ctrl
                    )
                },
            )
        )
    }

    fun lock(password: String) {
        control(password, Ctrl.LOCK)
    }

    fun unlock(password: String) {
        control(password, Ctrl.UNLOCK)
    }

    /**
     * 设置密钥
     *
     * @param password 新的密钥
     * @param sKey 管理员密钥
     */
    fun setKey(password: String, sKey: String) {
        // The result callback reports the new password back to the caller, not sKey.
        nfcHelper.setTask(
            SetKeyTask(
                password = password,
                sKey = sKey,
                callback = { result ->
                    callback.setKey(result, password)
                }
            )
        )
    }

    fun customDataOperation(config: CustomDataConfig, customData: ByteArray?) {
        // A null argument becomes 56 zero bytes, and any other length is rejected.
        val paddedData = customData ?: ByteArray(56)
        if (paddedData.size != 56) throw IllegalArgumentException("Custom data size must be 56")
        // 56 bytes in chunks of 4 give 14 UInts, and with config.value in front the task data
        // holds 15 entries.
        val dataUInts = paddedData.asIterable().chunked(4).map {
            ByteArrayBuffer.wrap(it.toByteArray()).getInt().toUInt()
        }
        val list = buildList {
            add(config.value)
            addAll(dataUInts)
        }
        nfcHelper.setTask(
            CallFunctionTask(
                password = "",
                userType = UserType.NORMAL,
                data = list,
                index = 4u,
            ) { result, data ->
                if (result == Result.OK && data != null) {
                    val returnData = when (config) {
                        // For a write, the caller's own argument is echoed back, null included,
                        // rather than any tag response.
                        CustomDataConfig.WRITE -> customData
                        CustomDataConfig.READ -> {
                            // For a read, the first two returned entries are skipped, and each
                            // remaining UInt is expanded back to four bytes through
                            // ByteArrayBuffer and appended in order.
                            data.slice(2..<data.size).map {
                                ByteArrayBuffer.allocate(4).putInt(it.toInt()).bytes
                            }.fold(ByteArray(0)) { acc, bytes -> acc + bytes }
                        }
                    }
                    callback.customData(result, config, returnData)
                } else {
                    // A failed result or missing data is reported as Result.ERROR with null data.
                    callback.customData(Result.ERROR, config, null)
                }

            }
        )
    }
}
