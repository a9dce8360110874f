/*
 * onLoop receives DeviceInfo and a nullable rssi, and returns a Boolean.
 */
package com.garrizo.lock.shared.nfc.example

import com.garrizo.lock.shared.nfc.DeviceInfo

interface NFCCallbacks {
    fun onLoop(info: DeviceInfo, rssi: UInt?): Boolean
    fun onFinished()
    fun onLost()
}
