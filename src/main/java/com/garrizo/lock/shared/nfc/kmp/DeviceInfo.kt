package com.garrizo.lock.shared.nfc.kmp

/**
 * Private constructor, so instances can only be built inside this class.
 */
data class DeviceInfo private constructor(val id: ULong, val isNew: Boolean)
