/*
 * Shows how an app hosts AndroidNFCHelper. The activity passes its resume, pause and destroy steps
 * on to the helper. As the helper's callbacks, it prints each result the helper reports. The
 * finished semaphore lets another thread wait until the helper is done with a tag.
 */
package com.garrizo.lock.example

import android.app.Activity
import com.garrizo.lock.shared.nfc.kmp.AndroidNFCCallbacks
import com.garrizo.lock.shared.nfc.kmp.AndroidNFCHelper
import com.garrizo.lock.shared.nfc.kmp.Ctrl
import com.garrizo.lock.shared.nfc.kmp.CustomDataConfig
import com.garrizo.lock.shared.nfc.kmp.Result
import java.util.concurrent.Semaphore

/**
 * A caller app's screen: it wires AndroidNFCHelper into its lifecycle and prints what the helper
 * reports.
 */
class ExampleActivity : Activity(), AndroidNFCCallbacks {
    val nfc by lazy { AndroidNFCHelper(this, this) }

    /** Released each time the helper has finished with a tag. */
    val finished = Semaphore(0)

    override fun onResume() {
        super.onResume()
        nfc.onResume()
    }

    override fun onPause() {
        nfc.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        nfc.onDestroy()
        super.onDestroy()
    }

    override fun discovered(id: Long, isNew: Boolean, rssi: Int?) =
        println("discovered: id=%016x new=%s rssi=%s".format(id, isNew, rssi))

    override fun finished() {
        println("finished")
        // Gives one permit per finished tag, so a thread waiting in tryAcquire, such as
        // ExampleRun's tap, can move on to the next step.
        finished.release()
    }

    override fun charging(result: Result, level: Int?) = println("charging: $result $level%")

    /**
     * A null progress is printed as "sent"; any other value is printed as a percentage.
     */
    override fun controlling(result: Result, progress: Int?, ctrl: Ctrl) =
        println("controlling: $ctrl $result ${progress?.let { "$it%" } ?: "sent"}")

    override fun setKey(result: Result, password: String) = println("setKey: $result (password \"$password\")")

    override fun customData(result: Result, config: CustomDataConfig, data: ByteArray?) =
        println("customData: $config $result ${data?.joinToString("") { "%02x".format(it) }}")
}
