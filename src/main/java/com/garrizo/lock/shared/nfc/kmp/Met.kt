/*
 * Three one-byte codes, 0x01 to 0x03; fromValue returns null for any unmatched byte.
 */
package com.garrizo.lock.shared.nfc.kmp

enum class Met(val value: UByte) {
    SINGLE(0x01u),
    VOLTAGE(0x02u),
    TIMER(0x03u);

    companion object {
        fun fromValue(value: UByte): Met? {
            return entries.associateBy(Met::value)[value]
        }
    }
}
