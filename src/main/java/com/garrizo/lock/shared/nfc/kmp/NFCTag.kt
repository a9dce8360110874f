/*
 * One suspending call sends raw bytes to a tag and returns its nullable reply.
 */
package com.garrizo.lock.shared.nfc.kmp

interface NFCTag {
    suspend fun transceive(data: ByteArray): ByteArray?
}
