/*
 * Drives AndroidNFCHelper as an app would, in reader mode inside ReaderActivity, with this test as
 * its callbacks. Each test queues a job on the helper, then tap dispatches the tag through the
 * shadow NfcAdapter and waits for finished. Callbacks append to events in order, and customData
 * keeps the last data it got so a test can compare it.
 */
package com.garrizo.lock.shared.nfc.kmp

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import com.garrizo.lock.shared.nfc.SECRET
import com.garrizo.lock.shared.nfc.awaitFinished
import com.garrizo.lock.shared.nfc.newLock
import com.garrizo.lock.stubs.ShadowNfcA
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.concurrent.Semaphore

/** The kmp surface as an app uses it: AndroidNFCHelper in reader mode. */
@RunWith(RobolectricTestRunner::class)
class AndroidNFCHelperTest : AndroidNFCCallbacks {
    private val events = Collections.synchronizedList(mutableListOf<String>())
    private val finished = Semaphore(0)
    private var data: ByteArray? = null
    private var leaving: Tag? = null
    private val lock = newLock()
    private val tag = ShadowNfcA.hold(lock)
    private val nfc = RuntimeEnvironment.getApplication().let { app ->
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Set before the activity is built, because the activity makes its helper from callbacks
        // when it first uses the helper, in onResume. NFC is switched on just before for the same
        // reason.
        ReaderActivity.callbacks = this
        Robolectric.buildActivity(ReaderActivity::class.java).setup().get().nfc
    }

    override fun discovered(id: Long, isNew: Boolean, rssi: Int?) {
        events += "discovered %x %s %s".format(id, isNew, rssi)
        // When leaving is set, the tag is released through ShadowNfcA as soon as it is discovered,
        // before a queued job could use it.
        leaving?.let { ShadowNfcA.release(it) }
    }

    override fun finished() = finished.release()

    override fun charging(result: Result, level: Int?) {
        events += "charging $result $level"
    }

    override fun controlling(result: Result, progress: Int?, ctrl: Ctrl) {
        events += "$ctrl $result $progress"
    }

    override fun setKey(result: Result, password: String) {
        events += "setKey $result $password"
    }

    override fun customData(result: Result, config: CustomDataConfig, data: ByteArray?) {
        events += "$config $result"
        this.data = data
    }

    private fun tap() {
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).dispatchTagDiscovered(tag)
        finished.awaitFinished()
    }

    /**
     * Lists the events for one move on a keyed lock: the discovery, four charge steps, the control
     * with null progress once sent, then progress from 25 to 100.
     */
    private fun move(ctrl: String) = listOf("discovered 123456789abcdef false 74") +
        listOf(25, 50, 75, 100).map { "charging OK $it" } + "$ctrl OK null" + listOf(25, 50, 75, 100).map { "$ctrl OK $it" }

    @Test
    fun setsTheKeyThenLocksAndUnlocksWithIt() {
        // Every job takes one tap, and isNew is true only on the first.
        nfc.setKey("secret", SECRET)
        tap()
        nfc.lock("secret")
        tap()
        assertEquals(1u, lock.bolt)
        nfc.unlock("secret")
        tap()
        assertEquals(listOf("discovered 123456789abcdef true 74", "setKey OK secret") + move("LOCK") + move("UNLOCK"), events)
        // 2 means unlocked.
        assertEquals(2u, lock.bolt)
    }

    @Test
    fun writesCustomDataAndReadsItBack() {
        // WRITE needs 56 bytes, which is 14 words. 55 is refused at once, before any tap.
        assertThrows(IllegalArgumentException::class.java) { nfc.customDataOperation(CustomDataConfig.WRITE, ByteArray(55)) }
        val written = ByteArray(56) { (it * 7).toByte() }
        nfc.customDataOperation(CustomDataConfig.WRITE, written)
        tap()
        // Cleared so the check below sees only what READ returned.
        data = null
        nfc.customDataOperation(CustomDataConfig.READ, null)
        tap()
        assertArrayEquals(written, data)
        assertEquals(listOf("WRITE OK", "READ OK"), events.filter { !it.startsWith("discovered") })
    }

    @Test
    fun aCancelledTaskDoesNotRun() {
        nfc.setKey("secret", SECRET)
        // After cancel, the tap still brings a discovery and finished, but no setKey callback, and
        // the lock keeps no user key.
        nfc.cancel()
        leaving = tag
        tap()
        assertEquals(listOf("discovered 123456789abcdef true 74"), events)
        assertNull(lock.userKey)
    }
}
