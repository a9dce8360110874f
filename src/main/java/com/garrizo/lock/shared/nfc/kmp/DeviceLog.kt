/*
 * One log entry with a timestamp, a username and an optional Ctrl action.
 */
package com.garrizo.lock.shared.nfc.kmp

data class DeviceLog internal constructor(val timestamp: ULong, val username: String, val ctrl: Ctrl?)
