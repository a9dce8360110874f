/*
 * Runs one NFC session per tag. A subclass supplies the tag, and the session connects to the
 * device, reads the RSSI once, then polls device info until a task set through setTask appears. It
 * runs that single task with a key built from the task password and the device info, then ends. A
 * mutex makes overlapping process calls return at once. currentTask passes work from setTask to
 * the polling loop, which takes it and clears it. Each session that gets the lock ends with a
 * two-second pause, then onFinished, then clearing the task, then unlocking.
 */
package com.garrizo.lock.shared.nfc.kmp.example

import com.garrizo.lock.shared.nfc.kmp.Device
import com.garrizo.lock.shared.nfc.kmp.DeviceInfo
import com.garrizo.lock.shared.nfc.kmp.DeviceManager
import com.garrizo.lock.shared.nfc.kmp.NFCTag
import com.garrizo.lock.shared.nfc.kmp.Result
import com.garrizo.lock.shared.nfc.kmp.UserType
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

abstract class NFCHelper(private val callback: NFCCallbacks) {

    /**
     * tryLock is used rather than lock, so a call made while a session holds the mutex is dropped
     * instead of queued.
     */
    @Volatile
    private var processing = Mutex()

    @Volatile
    private var currentTask: CommonTask? = null

    /**
     * Returning null ends the session before any device call, though the finally block still runs.
     */
    abstract suspend fun getNFCTag(parameter: Any?): NFCTag?

    fun setTask(task: CommonTask?) {
        currentTask = task
    }

    suspend fun process(parameter: Any?) {

        if (!processing.tryLock()) {
            return
        }

        try {
            val tag = getNFCTag(parameter)

            if (tag == null) {
                return
            }

            val (result, device) = DeviceManager.init(tag)

            if (result != Result.OK || device == null) {
                return
            }

            // Read once per session, and only passed to onDiscovered.
            val (_, rssi) = DeviceManager.getRssi(tag, device)

            var count = 0L

            // Keep polling the device until a task has been set or reading fails
            while (true) {
                val (getInfoResult, info) = DeviceManager.getInfo(tag, device)

                if (getInfoResult != Result.OK || info == null) {
                    return
                }

                count += 1

                // onDiscovered fires only on the first successful info read. If a task turns up on
                // the third poll, the callback has still run just once.
                if (count == 1L) {
                    callback.onDiscovered(info, rssi)
                }

                // The task is taken and cleared, so it runs at most once.
                val task = currentTask
                currentTask = null

                // No task yet, so the loop polls again at once with no delay. It stops only when a
                // task arrives, getInfo fails or an exception is thrown.
                if (task == null) {
                    continue
                }

                // The task password is brought to a fixed 16-byte form before enc combines it with
                // this device's info.
                val sKey = DeviceManager.toFixed16(task.password)
                val key = DeviceManager.enc(sKey, info)

                val userType = task.userType
                // A null userType or a failed select reports onSelectError and runs no operation.
                if (userType != null && select(tag, device, userType)) {
                    when (task) {
                        is ControlTask -> {
                            // The && chain short-circuits: control is sent only after charging
                            // completes, and progress is polled only if control returned OK.
                            if (charging(tag, device, key, task)
                                && control(tag, device, key, task)
                            ) {
                                controlling(tag, device, key, task)
                            }
                        }
                        is SetKeyTask -> {
                            setKey(tag, device, key, info, task)
                        }
                        is SetParametersTask -> {
                            setParameters(tag, device, key, task)
                        }
                        is GetLogTask -> {
                            getLog(tag, device, key, task)
                        }
                        is GetVersionTask -> {
                            getVersion(tag, device, key, task)
                        }
                        is CallFunctionTask -> {
                            callFunction(tag, device, task)
                        }
                    }
                } else {
                    task.onSelectError()
                }

                // Exactly one task is handled per session. The session ends here whatever that
                // task's result.
                return
            }
        } catch (e: Exception) {
            // Errors end the session without being reported
        } finally {
            // The pause runs before onFinished and the unlock, so whether the session succeeded,
            // failed, threw or was cancelled, a new process call is turned away for at least two
            // more seconds.
            withContext(NonCancellable) { delay(2000) }
            callback.onFinished()
            // Clearing here means a task set during a session but never taken does not carry over
            // into the next session.
            currentTask = null
            processing.unlock()
        }
    }

    private suspend fun select(t: NFCTag, device: Device, type: UserType): Boolean {
        val res = DeviceManager.select(t, device, type)
        return res == Result.OK
    }

    private suspend fun charging(
        t: NFCTag,
        device: Device,
        key: ByteArray,
        task: ControlTask
    ): Boolean {
        // Every reading is passed to chargeCallback, the failing one included, before the loop
        // decides whether to stop.
        while (true) {
            val (res, level) = DeviceManager.getChargeLevel(t, device, key)
            task.chargeCallback(res, level)
            if (res != Result.OK || level == null) {
                return false
            }
            if (level.complete) {
                return true
            }
        }
    }

    private suspend fun control(t: NFCTag, device: Device, key: ByteArray, task: ControlTask): Boolean {
        val res = DeviceManager.control(t, device, key, task.ctrl)
        // A null progress here reports the result of the control command itself, apart from the
        // progress updates that follow.
        task.controlCallback(res, null)
        return res == Result.OK
    }

    private suspend fun controlling(
        t: NFCTag,
        device: Device,
        key: ByteArray,
        task: ControlTask
    ): Boolean {

        while (true) {
            val (res, progress) = DeviceManager.getControlProgress(t, device, key)

            // ignoreProgress suppresses every progress report, including the last one before a
            // failure.
            if (!task.ignoreProgress) {
                task.controlCallback(res, progress)
            }

            if (res != Result.OK || progress == null) {
                return false
            } else if (progress.complete) {
                return true
            }
        }
    }

    private suspend fun setKey(
        t: NFCTag,
        device: Device,
        key: ByteArray,
        info: DeviceInfo,
        task: SetKeyTask
    ): Boolean {
        // The new key gets the same 16-byte form as the password. The key derived from the current
        // password is still passed so the device accepts the change.
        val sKey = DeviceManager.toFixed16(task.sKey)
        val res = DeviceManager.setKey(t, device, info, key, sKey)
        task.callback(res)
        return res == Result.OK
    }

    private suspend fun setParameters(
        t: NFCTag,
        device: Device,
        key: ByteArray,
        task: SetParametersTask
    ): Boolean {
        val res = DeviceManager.setParameters(t, device, key, task.parameters)
        task.callback(res)
        return res == Result.OK
    }

    private suspend fun getLog(
        t: NFCTag,
        device: Device,
        key: ByteArray,
        task: GetLogTask
    ): Boolean {
        val (res, logs) = DeviceManager.getLog(t, device, key)
        task.callback(res, logs)
        return res == Result.OK
    }

    private suspend fun getVersion(
        t: NFCTag,
        device: Device,
        key: ByteArray,
        task: GetVersionTask
    ): Boolean {
        val (res, version) = DeviceManager.getVersion(t, device, key)
        task.callback(res, version)
        return res == Result.OK
    }

    private suspend fun callFunction(
        t: NFCTag,
        device: Device,
        task: CallFunctionTask,
    ): Boolean {
        // toByte keeps only the low 8 bits, so an index of 256 is sent as 0. No derived key is
        // used for this call.
        val (res, response) = DeviceManager.call(t, device, task.index.toByte(), task.data)
        task.callback(res, response)
        return res == Result.OK
    }

}
