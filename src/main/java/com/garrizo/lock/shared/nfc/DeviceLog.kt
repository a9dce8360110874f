/*
 * Records an unsigned 64-bit timestamp, a username and a nullable Ctrl action.
 */
package com.garrizo.lock.shared.nfc

data class DeviceLog(
    val timestamp: ULong,
    val username: String,
    val ctrl: Ctrl?,
)
