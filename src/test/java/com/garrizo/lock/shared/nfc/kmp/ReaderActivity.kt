package com.garrizo.lock.shared.nfc.kmp

import android.app.Activity

/** A caller app's activity: AndroidNFCHelper in reader mode while it is resumed. */
class ReaderActivity : Activity() {
    companion object {
        /**
         * Must be set before the activity is built; reading it unset throws.
         */
        lateinit var callbacks: AndroidNFCCallbacks
    }

    /**
     * Lazy, so callbacks is read at the first onResume rather than at construction.
     */
    val nfc by lazy { AndroidNFCHelper(this, callbacks) }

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
}
