package com.garrizo.lock.shared.nfc.kmp

/**
 * Data model for the device parameters
 * @param method Method
 * @param clampingVoltage Clamping Voltage
 * @param totalMotorRuntime Total motor run time
 * @param p1 P1
 * @param p2 P2
 */
data class Parameters(
    val method: Met,
    val clampingVoltage: CV,
    val totalMotorRuntime: UShort,
    val p1: UShort,
    val p2: UShort
)
