/*
 * Holds an unsigned 16-bit progress value together with a completion flag.
 */
package com.garrizo.lock.shared.nfc

data class ControlProgress(
    val progress: UShort,
    val complete: Boolean,
)
