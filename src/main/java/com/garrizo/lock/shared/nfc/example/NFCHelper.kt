/*
 * Connects to an NfcA tag delivered through foreground dispatch and runs one polling session
 * against it on the IO dispatcher. The activity must forward its onResume, onPause and onNewIntent
 * calls; the first two turn dispatch on and off, and onNewIntent starts a session unless one is
 * already running. A session initialises the device, then repeatedly reads info and RSSI and hands
 * them to callback.onLoop; once setTask has supplied a task, it performs that one operation and
 * reports the result. The fields processing and currentTask are shared between the caller's thread
 * and the session coroutine, and the session clears both when it ends.
 */
package com.garrizo.lock.shared.nfc.example

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.garrizo.lock.shared.nfc.DeviceManager
import com.garrizo.lock.shared.nfc.Result
import com.garrizo.lock.shared.nfc.kmp.UserType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NFCHelper(
    private val activity: ComponentActivity,
    private val callback: NFCCallbacks
) {
    /**
     * Null on hardware without NFC, in which case the ?. calls below do nothing.
     */
    private val nfcAdapter: NfcAdapter? by lazy { NfcAdapter.getDefaultAdapter(activity) }

    /**
     * Targets this same activity with SINGLE_TOP, so a discovered tag reaches the running instance
     * through onNewIntent. FLAG_MUTABLE lets the system add the tag extras to the intent.
     */
    private val pendingIntent: PendingIntent by lazy {
        PendingIntent.getActivity(
            activity,
            0,
            Intent(
                activity,
                activity.javaClass
            ).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            ),
            PendingIntent.FLAG_MUTABLE
        )
    }

    private val intentFilters: Array<IntentFilter> = arrayOf()

    /**
     * Limits foreground dispatch to tags that expose the NfcA technology.
     */
    private val techLists: Array<Array<String>> = arrayOf(
        arrayOf(NfcA::class.java.name),
    )

    /**
     * True for the whole session, including the closing delay, so tag intents that arrive
     * meanwhile are ignored.
     */
    @Volatile
    private var processing = false

    @Volatile
    private var currentTask: Task? = null

    /**
     * It can be set before or during a session. The loop reads it on each pass, and the session
     * resets it to null when it ends.
     */
    fun setTask(task: Task?) {
        this.currentTask = task
    }

    fun onResume() {
        nfcAdapter?.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists)
    }

    fun onPause() {
        nfcAdapter?.disableForegroundDispatch(activity)
    }

    fun onNewIntent(intent: Intent?) {
        if (processing) return

        if (intent != null && (intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED
            || intent.action == NfcAdapter.ACTION_TECH_DISCOVERED
            || intent.action == NfcAdapter.ACTION_TAG_DISCOVERED)
        ) {
            // Set before launching, so a second intent that arrives while the coroutine starts is
            // dropped.
            processing = true
            activity.lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    try {
                        val tag: Tag? = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                        val nfcA = if (tag != null) NfcA.get(tag) else null
                        // The connection is closed when the session ends, however it ends.
                        nfcA?.use {
                            nfcA.connect()
                            // The value is in milliseconds and applies to each exchange with the
                            // tag.
                            nfcA.timeout = 1000
                            process(nfcA)
                        }
                    } catch (e: Exception) {
                        // An exception from the tag lookup, the connect or any step of the session
                        // is reported as onLost.
                        callback.onLost()
                    } finally {
                        // Waits two seconds before onFinished. Because processing is still true
                        // during the wait, no new tag is accepted in that time.
                        delay(2 * 1000)
                        callback.onFinished()
                        currentTask = null
                        processing = false
                    }
                }
            }
        }
    }

    /**
     * Returns when init or a read fails, when onLoop returns false, or after one task has run, so
     * a session performs at most one task.
     */
    private fun process(nfcA: NfcA) {
        val (initRes, device) = DeviceManager.init(nfcA)
        if (initRes != Result.OK || device == null) {
            return
        }

        while (true) {
            val (getInfoRes, info) = DeviceManager.getInfo(nfcA, device)
            if (getInfoRes != Result.OK || info == null) {
                return
            }

            // The RSSI result code is ignored, so rssi is passed on even when this read failed.
            val (_, rssi) = DeviceManager.getRssi(nfcA, device)
            if (!callback.onLoop(info, rssi)) {
                return
            }

            // Read into a local once, so a concurrent setTask cannot change the task partway
            // through an operation.
            val task = currentTask
            if (task == null) {
                continue
            }

            // Every task branch uses this key, which is built from the task password and the info
            // read on this pass.
            val key = DeviceManager.enc(
                DeviceManager.toFixed16(task.password),
                info
            )

            when (task) {
                is GetLogTask -> {
                    val (getLogRes, logItems) = DeviceManager.getLog(nfcA, device, key)
                    task.callback(getLogRes, logItems)
                    return
                }

                is SetParametersTask -> {
                    val setParametersRes =
                        DeviceManager.setParameters(nfcA, device, key, task.parameters)
                    task.callback(setParametersRes)
                    return
                }

                is SetKeyTask -> {
                    val sKey = DeviceManager.toFixed16(task.sKey)
                    // Selecting the supervisor user must succeed before setKey runs; if it fails,
                    // its result code goes to the callback instead.
                    val selectRes = DeviceManager.select(nfcA, device, UserType.SUPERVISOR.value)
                    if (selectRes == Result.OK) {
                        val setKeyRes = DeviceManager.setKey(nfcA, device, info, key, sKey)
                        task.callback(setKeyRes)
                    } else {
                        task.callback(selectRes)
                    }
                    return
                }

                is ControlTask -> {
                    // Reports every charge reading until complete is true. A failed read ends the
                    // session without calling controlCallback.
                    while (true) {
                        val (getChargeLevelRes, chargeLevel) = DeviceManager.getChargeLevel(nfcA, device, key)
                        task.chargeCallback(getChargeLevelRes, chargeLevel)
                        if (getChargeLevelRes != Result.OK || chargeLevel == null) {
                            return
                        }
                        if (chargeLevel.complete) {
                            break
                        }
                    }

                    val controlRes = DeviceManager.control(nfcA, device, key, task.ctrl)
                    task.controlCallback(controlRes)
                    return
                }
            }
        }
    }
}
