package com.garrizo.lock.shared.nfc

import androidx.activity.ComponentActivity
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import com.garrizo.lock.shared.nfc.kmp.DeviceManager
import com.garrizo.lock.shared.nfc.kmp.NFCTag
import com.garrizo.lock.shared.nfc.kmp.UserType
import com.garrizo.lock.stubs.Lock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

const val SECRET = "supervisor"
const val LOCK_ID = 0x0123456789ABCDEFuL

fun newLock() = Lock(LOCK_ID, SECRET.toByteArray().copyOf(16))

/** What a caller hands to kmp's NFCHelper: here the lock itself, or frames on their way to it. */
fun nfcTag(answer: (ByteArray) -> ByteArray?) = object : NFCTag {
    override suspend fun transceive(data: ByteArray) = answer(data)
}

/** A lock whose user key is already set to password. */
fun keyedLock(password: String) = newLock().also { lock ->
    runBlocking {
        val t = nfcTag(lock::transceive)
        // Same order as a session: init, getInfo, select, then setKey with the password encrypted
        // using info.
        val d = DeviceManager.init(t).second!!
        val info = DeviceManager.getInfo(t, d).second!!
        // Selected as supervisor, since the lock has no user key yet.
        DeviceManager.select(t, d, UserType.SUPERVISOR)
        DeviceManager.setKey(t, d, info, DeviceManager.enc(DeviceManager.toFixed16(password), info), DeviceManager.toFixed16(SECRET))
    }
}

/** Frames to a lock whose handshake answer is wrong. */
fun failingHandshake(lock: Lock) = { f: ByteArray -> if (f[0] == 0x47.toByte()) byteArrayOf(0x47, 0) else lock.transceive(f) }

/** Frames to a lock whose echo of the challenge (word 1 of its answers, at 0x2004) is wrong. */
fun failingChallenge(lock: Lock) = { f: ByteArray ->
    lock.transceive(f).also { if (f[0] == 0x80.toByte() && f[4] == 0x04.toByte()) it[4]++ }
}

/** A caller app's activity: hands its NFC intents to the foreground-dispatch helper made for it. */
class NfcActivity : ComponentActivity() {
    var onNfcIntent: (Intent) -> Unit = {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        onNfcIntent(intent)
    }
}

/** Android finding the tag while the activity has foreground dispatch. */
fun ActivityController<NfcActivity>.tap(tag: Tag) {
    newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
}

/** Waits until the helper is done with the tag: it drops its task and takes tags again just after onFinished. */
fun Semaphore.awaitFinished() {
    // The bound turns a helper that never finishes into a failed assert.
    assertTrue(tryAcquire(20, TimeUnit.SECONDS))
    Thread.sleep(200)
}
