/*
 * Stand-in for Android's NFC-A tag technology under Robolectric, registered in
 * robolectric.properties: NfcA.transceive reaches the stand-in lock held to the phone.
 */
package com.garrizo.lock.stubs

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.NfcA
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

@Implements(NfcA::class)
class ShadowNfcA : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var nfcA: NfcA

    /** As in Android, a tag has one technology connected at a time, until that one is closed. */
    @Implementation
    override fun connect() {
        if (!nfcA.tag.setConnectedTechnology(TagTechnology.NFC_A)) {
            throw IOException("Only one TagTechnology can be connected at a time.")
        }
        super.connect()
    }

    @Implementation
    override fun close() {
        nfcA.tag.setTechnologyDisconnected()
        super.close()
    }

    /** The stand-in answers at once: no timeout to keep. */
    @Implementation
    protected fun setTimeout(timeout: Int) {
    }

    @Implementation
    protected fun transceive(data: ByteArray): ByteArray {
        // A transceive before connect throws IOException in this stub, unlike Android, which
        // throws IllegalStateException.
        if (!isConnected()) throw IOException("Not connected")
        val answer = held[nfcA.tag.id.toList()] ?: throw TagLostException("Tag was lost.")
        return synchronized(answer) { answer(data) }
    }

    companion object {
        private val held = ConcurrentHashMap<List<Byte>, (ByteArray) -> ByteArray>()

        /** Holds a lock to the phone; the tag is what Android hands over when it finds it. */
        fun hold(lock: Lock): Tag = hold(ByteBuffer.allocate(8).putLong(lock.id.toLong()).array(), lock::transceive)

        /** Holds whatever answers the frames under the tag id. */
        fun hold(id: ByteArray, answer: (ByteArray) -> ByteArray): Tag {
            held[id.toList()] = answer
            val extras = Bundle().apply {
                putShort(NfcA.EXTRA_SAK, 0)
                putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(0x44, 0))
            }
            return Tag.createMockTag(id, intArrayOf(TagTechnology.NFC_A), arrayOf(extras), 0L)
        }

        /** Takes the tag away from the phone: its frames get no answer from then on. */
        fun release(tag: Tag) {
            held.remove(tag.id.toList())
        }
    }
}
