package com.garrizo.lock.shared.nfc.kmp

/**
 * User role: normal, supervisor
 */
enum class UserType(val value: UByte) {
    NORMAL(0x01u),
    SUPERVISOR(0xFEu);

    companion object {
        /**
         * Finds the UserType with the given numeric value.
         *
         * @return The UserType corresponding to the given value, or null if no matching value exists.
         */
        fun fromValue(value: UByte): UserType? = entries.associateBy { it.value }[value]
    }
}
