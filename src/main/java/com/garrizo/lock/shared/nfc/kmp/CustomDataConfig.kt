/*
 * Two single-bit flags, WRITE and READ, looked up by exact, case-sensitive entry name, or null.
 */
package com.garrizo.lock.shared.nfc.kmp

enum class CustomDataConfig(val value: UInt) {
    WRITE(0b0000_0001u),
    READ(0b0000_0010u);

    companion object {
        fun fromName(name: String): CustomDataConfig? {
            return CustomDataConfig.entries.firstOrNull { it.name == name }
        }
    }
}
