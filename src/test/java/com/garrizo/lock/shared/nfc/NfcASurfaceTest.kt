/*
 * Tests the NfcA surface, an example NFCHelper that gets tags through NfcActivity's foreground
 * dispatch, and also calls DeviceManager directly on a connected NfcA. run sets a task, taps the
 * tag into the activity and blocks until onFinished. onLoop records every discovery and returns
 * whether a task was set. session opens its own NfcA, runs init and getInfo, and derives the
 * encrypted key, so that tests can drive DeviceManager one step at a time.
 */
package com.garrizo.lock.shared.nfc

import android.content.Intent
import android.nfc.Tag
import android.nfc.tech.NfcA
import com.garrizo.lock.shared.nfc.example.ControlTask
import com.garrizo.lock.shared.nfc.example.GetLogTask
import com.garrizo.lock.shared.nfc.example.NFCCallbacks
import com.garrizo.lock.shared.nfc.example.NFCHelper
import com.garrizo.lock.shared.nfc.example.SetKeyTask
import com.garrizo.lock.shared.nfc.example.SetParametersTask
import com.garrizo.lock.shared.nfc.example.Task
import com.garrizo.lock.shared.nfc.kmp.CV
import com.garrizo.lock.shared.nfc.kmp.Met
import com.garrizo.lock.stubs.ShadowNfcA
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.Semaphore

/** The NfcA surface: example.NFCHelper on foreground dispatch, and DeviceManager. */
@RunWith(RobolectricTestRunner::class)
class NfcASurfaceTest {
    private val events = Collections.synchronizedList(mutableListOf<String>())
    private val finished = Semaphore(0)
    private val controller = Robolectric.buildActivity(NfcActivity::class.java).setup()
    private var polling = false
    /**
     * The activity hands every new intent to this helper, and that is the only way a tap reaches
     * it.
     */
    private val helper = NFCHelper(controller.get(), object : NFCCallbacks {
        override fun onLoop(info: DeviceInfo, rssi: UInt?): Boolean {
            // With LOCK_ID, the id prints as 123456789abcdef. The rssi 74 is 0x4A, the value a
            // Lock reports when none is passed to it.
            events += "loop %x %s %s".format(info.id.toLong(), info.isNew, rssi)
            return polling
        }

        override fun onFinished() = finished.release()

        override fun onLost() {
            events += "lost"
        }
    }).also { controller.get().onNfcIntent = it::onNewIntent }

    private fun run(tag: Tag, task: Task?) {
        helper.setTask(task)
        // Set before the tap, because onLoop reads it once the tag is found.
        polling = task != null
        controller.tap(tag)
        // Waits for onFinished, then waits 200 ms more so the helper is taking tags again before
        // the next run.
        finished.awaitFinished()
    }

    /**
     * The key is the password padded to 16 bytes and passed through enc with the lock's info. The
     * caller owns nfcA: readsTheLogAfterAMove closes it before the helper gets the same tag.
     */
    private fun session(tag: Tag, password: String): Triple<NfcA, Device, ByteArray> {
        val nfcA = NfcA.get(tag).apply { connect() }
        val device = DeviceManager.init(nfcA).second!!
        val info = DeviceManager.getInfo(nfcA, device).second!!
        return Triple(nfcA, device, DeviceManager.enc(DeviceManager.toFixed16(password), info))
    }

    @Test
    fun discoversTheLock() {
        // An intent that is not a tag's leaves the helper taking tags.
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        run(ShadowNfcA.hold(newLock()), null)
        // With no task, only the loop entry appears. isNew is true because the lock has no user
        // key yet.
        assertEquals(listOf("loop 123456789abcdef true 74"), events)
    }

    @Test
    fun setsTheKeyThenLocksWithTheNewPassword() {
        val lock = newLock()
        val tag = ShadowNfcA.hold(lock)
        // On the first tap the lock reports itself new, and "secret" is stored as its user key,
        // authorised by the supervisor secret.
        run(tag, SetKeyTask("secret", SECRET) { events += "setKey $it" })
        // On the second tap the lock is no longer new. Every charge step adds 25, and the step
        // that reaches 100 is marked complete; only then comes the control result.
        run(tag, ControlTask("secret", Ctrl.LOCK, { r, c -> events += "charge $r ${c?.level} ${c?.complete}" }) {
            events += "control $it"
        })
        assertEquals(
            listOf(
                "loop 123456789abcdef true 74", "setKey OK", "loop 123456789abcdef false 74",
                "charge OK 25 false", "charge OK 50 false", "charge OK 75 false", "charge OK 100 true", "control OK",
            ),
            events,
        )
        // 1 means locked.
        assertEquals(1u, lock.bolt)
    }

    @Test
    fun setsParameters() {
        val lock = keyedLock("secret")
        // Method VOLTAGE is stored as 2 and MEDIUM as 3300 in register 0x1001. The last two values
        // go to 0x1002 and 0x1003, whereas TIMER uses 0x1004 and 0x1005 in KmpNFCHelperTest.
        run(ShadowNfcA.hold(lock), SetParametersTask("secret", Parameters(Met.VOLTAGE, CV.MEDIUM, 30u, 1200u, 1500u)) {
            events += "parameters $it"
        })
        assertEquals("parameters OK", events.last())
        assertEquals(mapOf(0x1000u to 2u, 0x1001u to 3300u, 0x1007u to 30u, 0x1002u to 1200u, 0x1003u to 1500u), lock.parameters)
    }

    @Test
    fun readsTheLogAfterAMove() {
        val tag = ShadowNfcA.hold(keyedLock("secret"))
        val (nfcA, device, key) = session(tag, "secret")
        assertEquals(Result.OK, DeviceManager.control(nfcA, device, key, Ctrl.UNLOCK))
        nfcA.close()
        // Time in epoch seconds. The logged move must fall within the minute before this.
        val now = System.currentTimeMillis() / 1000
        run(tag, GetLogTask("secret") { r, logs ->
            events += "log $r " + logs?.map { "${it.username} ${it.ctrl} ${it.timestamp.toLong() - now in -60..0}" }
        })
        assertEquals("log OK [user UNLOCK true]", events.last())
    }

    @Test
    fun readsTheVersionAndTheProgressOfAMove() {
        val (nfcA, device, key) = session(ShadowNfcA.hold(keyedLock("secret")), "secret")
        assertEquals(Pair(Result.OK, listOf(1u, 2u, 3u, 4u)), DeviceManager.getVersion(nfcA, device, key))
        assertEquals(Result.OK, DeviceManager.control(nfcA, device, key, Ctrl.LOCK))
        // Every call advances progress by 25, so four calls reach 100, and only the fourth reports
        // complete.
        val progress = List(4) { DeviceManager.getControlProgress(nfcA, device, key) }
        assertEquals(listOf(25, 50, 75, 100), progress.map { it.second!!.progress.toInt() })
        assertEquals(listOf(false, false, false, true), progress.map { it.second!!.complete })
    }

    @Test
    fun aWrongPasswordIsUnauthorized() {
        val lock = keyedLock("secret")
        val (nfcA, device, key) = session(ShadowNfcA.hold(lock), "wrong")
        // A key derived from the wrong password is refused both for reading and for moving, and
        // the bolt stays at 0, never moved.
        assertEquals(Pair(Result.UNAUTHORIZED, null), DeviceManager.getChargeLevel(nfcA, device, key))
        assertEquals(Result.UNAUTHORIZED, DeviceManager.control(nfcA, device, key, Ctrl.UNLOCK))
        assertEquals(0u, lock.bolt)
    }

    @Test
    fun dropsATagThatFailsTheHandshakeOrTheChallenge() {
        // Neither bad tag reaches onLoop or onLost, so events stays empty. Each run still returns,
        // because onFinished is called.
        run(ShadowNfcA.hold(byteArrayOf(1), failingHandshake(newLock())), null)
        run(ShadowNfcA.hold(byteArrayOf(2), failingChallenge(newLock())), null)
        assertEquals(listOf<String>(), events)
    }
}
