/*
 * Pairs lock and unlock with one-byte codes; fromValue returns null for unknown codes.
 */
package com.garrizo.lock.shared.nfc.kmp

enum class Ctrl(val value: UByte) {
    LOCK(0x01u),
    UNLOCK(0x02u);

    companion object {
        fun fromValue(value: UByte): Ctrl? {
            return Ctrl.entries.associateBy(Ctrl::value)[value]
        }
    }
}
