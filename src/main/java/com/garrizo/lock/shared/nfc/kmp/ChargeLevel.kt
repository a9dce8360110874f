package com.garrizo.lock.shared.nfc.kmp

/**
 * Private constructor, so instances can only be built inside this class.
 */
data class ChargeLevel private constructor(val level: UShort, val complete: Boolean)
