package com.garrizo.lock.shared.nfc.kmp

/**
 * Private constructor, so instances can only be built inside this class.
 */
data class ControlProgress private constructor(val progress: UShort, val complete: Boolean)
