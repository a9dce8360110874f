/*
 * Runs the Java NFCHelper through two taps on one lock. onLoop gets a DeviceManagerWrapper and
 * drives the lock itself: it sets the user key while the lock reports itself new, and otherwise
 * polls the charge until it is complete and then locks. onLoop returns false after each tap, and
 * every tap waits for onFinished before the next one.
 */
package com.garrizo.lock.shared.nfc.example.java

import com.garrizo.lock.shared.nfc.NfcActivity
import com.garrizo.lock.shared.nfc.SECRET
import com.garrizo.lock.shared.nfc.awaitFinished
import com.garrizo.lock.shared.nfc.newLock
import com.garrizo.lock.shared.nfc.tap
import com.garrizo.lock.stubs.ShadowNfcA
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.Semaphore

/** The Java surface: NFCHelper.java hands a DeviceManagerWrapper to onLoop. */
@RunWith(RobolectricTestRunner::class)
class JavaSurfaceTest {
    @Test
    fun setsTheKeyOnOneTapAndLocksOnTheNext() {
        val events = Collections.synchronizedList(mutableListOf<String>())
        val finished = Semaphore(0)
        val controller = Robolectric.buildActivity(NfcActivity::class.java).setup()
        val helper = NFCHelper(controller.get(), object : NFCCallbacks {
            override fun onLoop(wrapper: DeviceManagerWrapper, id: Long, isNew: Boolean, rssi: Int): Boolean {
                events += "loop %x %s %s".format(id, isNew, rssi)
                // isNew stays true only until a user key is stored, so the first tap sets the key
                // and the second tap locks.
                if (isNew) {
                    events += "setKey ${wrapper.setKey("secret", SECRET)}"
                } else {
                    // getChargeLevel gives the result and mGetChargeLevel the level it read. The
                    // loop ends once the charge is complete, after the levels 25, 50, 75 and 100.
                    do {
                        events += "charge ${wrapper.getChargeLevel("secret")} ${wrapper.mGetChargeLevel()}"
                    } while (wrapper.mGetChargeIsComplete() == false)
                    // true asks for lock, and a bolt of 1 below confirms it.
                    events += "lock ${wrapper.control("secret", true)}"
                }
                return false
            }

            override fun onFinished() = finished.release()

            override fun onLost() {
                events += "lost"
            }
        })
        controller.get().onNfcIntent = helper::onNewIntent
        val lock = newLock()
        val tag = ShadowNfcA.hold(lock)
        repeat(2) {
            controller.tap(tag)
            finished.awaitFinished()
        }
        assertEquals(
            listOf(
                "loop 123456789abcdef true 74", "setKey OK", "loop 123456789abcdef false 74",
                "charge OK 25", "charge OK 50", "charge OK 75", "charge OK 100", "lock OK",
            ),
            events,
        )
        assertEquals(1u, lock.bolt)
    }
}
