/*
 * Tests kmp's NFCHelper and DeviceManager without Android. The NFCTag wraps a function over a
 * Lock's transceive, so frames can be dropped or changed on the way. run subclasses NFCHelper so
 * getNFCTag returns that tag, sets the task and calls process once inside runBlocking. session
 * runs init and getInfo itself and derives the encrypted key for direct DeviceManager calls.
 * events records discovery, task results and finished in order.
 */
package com.garrizo.lock.shared.nfc.kmp

import com.garrizo.lock.shared.nfc.failingChallenge
import com.garrizo.lock.shared.nfc.failingHandshake
import com.garrizo.lock.shared.nfc.keyedLock
import com.garrizo.lock.shared.nfc.newLock
import com.garrizo.lock.shared.nfc.nfcTag
import com.garrizo.lock.shared.nfc.kmp.example.CallFunctionTask
import com.garrizo.lock.shared.nfc.kmp.example.CommonTask
import com.garrizo.lock.shared.nfc.kmp.example.ControlTask
import com.garrizo.lock.shared.nfc.kmp.example.GetLogTask
import com.garrizo.lock.shared.nfc.kmp.example.GetVersionTask
import com.garrizo.lock.shared.nfc.kmp.example.NFCCallbacks
import com.garrizo.lock.shared.nfc.kmp.example.NFCHelper
import com.garrizo.lock.shared.nfc.kmp.example.SetParametersTask
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

/** kmp's NFCHelper with the NFCTag a caller supplies, and kmp's DeviceManager. */
class KmpNFCHelperTest {
    private val events = mutableListOf<String>()

    /**
     * With no task, inField goes false at discovery, and every later frame gets null, as though
     * the phone had been taken away. With a task, the tag answers for the whole session.
     */
    private fun run(answer: (ByteArray) -> ByteArray?, task: CommonTask?) = runBlocking {
        var inField = true
        object : NFCHelper(object : NFCCallbacks {
            override fun onDiscovered(info: DeviceInfo, rssi: UInt?) {
                events += "discovered %x %s %s".format(info.id.toLong(), info.isNew, rssi)
                // With nothing to do, the phone is taken away.
                inField = task != null
            }

            override fun onFinished() {
                events += "finished"
            }
        }) {
            // The parameter is ignored here, so process(null) still gets a working tag.
            override suspend fun getNFCTag(parameter: Any?) = nfcTag { if (inField) answer(it) else null }
        }.apply { setTask(task) }.process(null)
    }

    private fun session(answer: (ByteArray) -> ByteArray?, password: String) = runBlocking {
        val t = nfcTag(answer)
        val device = DeviceManager.init(t).second!!
        val info = DeviceManager.getInfo(t, device).second!!
        Triple(t, device, DeviceManager.enc(DeviceManager.toFixed16(password), info))
    }

    @Test
    fun readsTheLogAfterAMove() {
        val lock = keyedLock("secret")
        val (t, device, key) = session(lock::transceive, "secret")
        // Moving the lock directly first gives its log one entry for the task to read.
        assertEquals(Result.OK, runBlocking { DeviceManager.control(t, device, key, Ctrl.LOCK) })
        val now = System.currentTimeMillis() / 1000
        run(lock::transceive, GetLogTask("secret") { r, logs ->
            events += "log $r " + logs?.map { "${it.username} ${it.ctrl} ${it.timestamp.toLong() - now in -60..0}" }
        })
        // isNew is false because keyedLock has already stored a user key.
        assertEquals(listOf("discovered 123456789abcdef false 74", "log OK [u LOCK true]", "finished"), events)
    }

    @Test
    fun readsTheVersion() {
        run(keyedLock("secret")::transceive, GetVersionTask("secret") { r, v -> events += "version $r $v" })
        // events[0] is the discovery.
        assertEquals("version OK [1, 2, 3, 4]", events[1])
    }

    @Test
    fun setsParametersForEachMethod() {
        val lock = keyedLock("secret")
        // TIMER is stored as 3 and HIGH as 3600, and its two times go to 0x1004 and 0x1005.
        run(lock::transceive, SetParametersTask("secret", parameters = Parameters(Met.TIMER, CV.HIGH, 45u, 10u, 20u)) {
            events += "parameters $it"
        })
        assertEquals("parameters OK", events[1])
        assertEquals(mapOf(0x1000u to 3u, 0x1001u to 3600u, 0x1007u to 45u, 0x1004u to 10u, 0x1005u to 20u), lock.parameters)
        val (t, device, key) = session(lock::transceive, "secret")
        // SINGLE is stored as 1, and its one time, 7, goes to 0x1006.
        assertEquals(Result.OK, runBlocking { DeviceManager.setParameters(t, device, key, Parameters(Met.SINGLE, CV.LOW, 5u, 7u, 0u)) })
        assertEquals(1u, lock.parameters[0x1000u])
        assertEquals(7u, lock.parameters[0x1006u])
    }

    @Test
    fun callsAFunctionAsTheNormalUserByDefault() {
        val data = List(14) { it.toUInt() }
        // Index 4 with WRITE's value first stores the 14 words. The answer leads with two words
        // ahead of the stored data, which drop(2) skips, so the same list comes back.
        run(newLock()::transceive, CallFunctionTask("", data = listOf(CustomDataConfig.WRITE.value) + data, index = 4u) { r, d ->
            events += "call $r ${d?.drop(2)}"
        })
        assertEquals("call OK $data", events[1])
    }

    @Test
    fun aCancelledSessionLetsTheNextOneIn() = runBlocking {
        val lock = newLock()
        val helper = object : NFCHelper(object : NFCCallbacks {
            override fun onDiscovered(info: DeviceInfo, rssi: UInt?) {
                events += "discovered"
            }

            override fun onFinished() {
                events += "finished"
            }
        }) {
            // A tag whose frames suspend, as a caller's may; null once the phone is taken away.
            override suspend fun getNFCTag(parameter: Any?) = if (parameter == null) null else object : NFCTag {
                // yield hands runBlocking's single thread back to the test between frames, so the
                // session can be cancelled partway through.
                override suspend fun transceive(data: ByteArray) = yield().let { lock.transceive(data) }
            }
        }
        val session = launch { helper.process(Unit) }
        // Spins until the helper reports the discovery.
        while (events.isEmpty()) yield()
        session.cancelAndJoin()
        // The cancelled session still reports finished, and a second process call is let in. With
        // no tag it just finishes, which makes two finished events.
        helper.process(null)
        assertEquals(listOf("discovered", "finished", "finished"), events)
    }

    @Test
    fun aWrongPasswordIsUnauthorized() {
        val lock = keyedLock("secret")
        val (t, device, key) = session(lock::transceive, "wrong")
        runBlocking {
            assertEquals(Pair(Result.UNAUTHORIZED, null), DeviceManager.getChargeLevel(t, device, key))
            assertEquals(Result.UNAUTHORIZED, DeviceManager.control(t, device, key, Ctrl.UNLOCK))
        }
        assertEquals(0u, lock.bolt)
    }

    @Test
    fun aFailedSelectReportsThroughTheTask() {
        val lock = keyedLock("secret")
        // The select's word (op 0x83011900) gets no answer.
        val losesSelect = { f: ByteArray -> if (f.size == 9 && f[5] == 0x83.toByte() && f[7] == 0x19.toByte()) null else lock.transceive(f) }
        run(losesSelect, ControlTask("secret", ctrl = Ctrl.UNLOCK, chargeCallback = { r, c -> events += "charge $r $c" }) { r, _ ->
            events += "control $r"
        })
        // The lost select shows up as ERROR with null in the charge callback, and the control
        // callback gets no call.
        assertEquals(listOf("discovered 123456789abcdef false 74", "charge ERROR null", "finished"), events)
    }

    @Test
    fun dropsATagThatFailsTheHandshakeOrTheChallenge() {
        run(failingHandshake(newLock()), null)
        run(failingChallenge(newLock()), null)
        // Each bad tag gets only finished and no discovery.
        assertEquals(listOf("finished", "finished"), events)
    }
}
