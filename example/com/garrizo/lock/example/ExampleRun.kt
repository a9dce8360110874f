package com.garrizo.lock.example

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import com.garrizo.lock.shared.nfc.kmp.CustomDataConfig
import com.garrizo.lock.stubs.Lock
import com.garrizo.lock.stubs.ShadowNfcA
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Does Android's part for the example: turns NFC on, starts the activity, and holds the stand-in
 * lock to the phone once for each step.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Turned on before the activity is built, because setup() runs onResume, where the helper
        // first reaches the adapter.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // The secret's bytes zero-padded to 16, the AES-128 key length.
        val lock = Lock(0x0123456789ABCDEFuL, "supervisor".toByteArray().copyOf(16))
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = controller.get()
        // One tag for every step, so the lock keeps its key, bolt and data from one step to the
        // next.
        val tag = ShadowNfcA.hold(lock)
        // 56 bytes, fourteen 4-byte words; AndroidNFCHelperTest shows that 55 is refused.
        val data = ByteArray(56) { it.toByte() }

        fun tap(step: String, task: () -> Unit) {
            println("-- $step")
            // The task is set before the tap so the helper has it when the tag arrives.
            task()
            shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag)
            // The bound turns a hang into a failed check that names the step.
            check(activity.finished.tryAcquire(30, TimeUnit.SECONDS)) { "$step did not finish" }
            // The helper drops its task and takes tags again just after it reports finished.
            Thread.sleep(200)
        }

        tap("set the key") { activity.nfc.setKey("secret", "supervisor") }
        tap("lock") { activity.nfc.lock("secret") }
        tap("unlock") { activity.nfc.unlock("secret") }
        tap("write custom data") { activity.nfc.customDataOperation(CustomDataConfig.WRITE, data) }
        tap("read custom data") { activity.nfc.customDataOperation(CustomDataConfig.READ, null) }
        controller.pause().stop().destroy()
    }
}
