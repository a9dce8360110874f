package com.garrizo.lock.shared.nfc.kmp

/**
 * Internal constructor, so instances are built only inside this module.
 */
data class ControlProgress internal constructor(val progress: UShort, val complete: Boolean)
