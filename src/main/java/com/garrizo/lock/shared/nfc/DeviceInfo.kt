/*
 * Pairs an unsigned 64-bit identifier with a flag marking the device new.
 */
package com.garrizo.lock.shared.nfc

data class DeviceInfo(
    val id: ULong,
    val isNew: Boolean,
)
