package com.garrizo.lock.shared.nfc.kmp

/**
 * Internal constructor, so instances are built only inside this module.
 */
data class ChargeLevel internal constructor(val level: UShort, val complete: Boolean)
