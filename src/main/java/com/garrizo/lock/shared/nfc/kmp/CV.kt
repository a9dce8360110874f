/*
 * Maps three fixed UShort values to levels; fromValue returns null for any other value.
 */
package com.garrizo.lock.shared.nfc.kmp

enum class CV(val value: UShort) {
    LOW(3000u),
    MEDIUM(3300u),
    HIGH(3600u);


    companion object {
        fun fromValue(value: UShort): CV? {
            return CV.entries.associateBy(CV::value)[value]
        }
    }
}
