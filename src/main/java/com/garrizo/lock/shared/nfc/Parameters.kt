package com.garrizo.lock.shared.nfc

/**
 * Values passed to or reported by the device.
 */
data class Parameters(
    val method: Met,
    val clampingVoltage: CV,
    val totalMotorRuntime: UShort,
    val p1: UShort,
    val p2: UShort,
)
