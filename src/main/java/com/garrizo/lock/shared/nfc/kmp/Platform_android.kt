package com.garrizo.lock.shared.nfc.kmp

/**
 * Retrieves the name of the current platform.
 *
 * @return The name of the current platform as a String ("Android").
 */
fun platformGetName() = "Android"
/**
 * Wall-clock milliseconds since the Unix epoch, so it can jump if the device clock changes.
 */
fun platformGetCurrentTimestamp() = System.currentTimeMillis()
/**
 * The platform's AES-128 CBC without padding: javax.crypto, as the NfcA package already uses it.
 */
typealias AESPlatform = com.garrizo.lock.shared.nfc.AESUtil
