/*
 * Immutable bundle of Met, CV, a total motor runtime, p1 and p2.
 */
package com.garrizo.lock.shared.nfc

import com.garrizo.lock.shared.nfc.kmp.CV
import com.garrizo.lock.shared.nfc.kmp.Met

data class Parameters(
    val method: Met,
    val clampingVoltage: CV,
    val totalMotorRuntime: UShort,
    val p1: UShort,
    val p2: UShort,
)
