package com.garrizo.lock.shared.nfc.kmp

/**
 * Retrieves the name of the current platform.
 *
 * @return The name of the current platform as a String ("Android").
 */
actual fun platformGetName() = "Android"
/**
 * Wall-clock milliseconds since the Unix epoch, so it can jump if the device clock changes.
 */
actual fun platformGetCurrentTimestamp() = System.currentTimeMillis()
