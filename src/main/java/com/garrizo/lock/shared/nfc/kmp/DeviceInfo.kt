package com.garrizo.lock.shared.nfc.kmp

/**
 * Internal constructor, so instances are built only inside this module.
 */
data class DeviceInfo internal constructor(val id: ULong, val isNew: Boolean)
