/*
 * Holds an unsigned 16-bit charge level together with a completion flag.
 */
package com.garrizo.lock.shared.nfc

data class ChargeLevel(
    val level: UShort,
    val complete: Boolean,
)
