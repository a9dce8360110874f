package com.garrizo.lock.shared.nfc.kmp.example

import com.garrizo.lock.shared.nfc.kmp.DeviceInfo

/**
 * NFC 回调
 */
interface NFCCallbacks {

    /**
     * 发现设备
     * @param info 扫描到的设备信息
     * @param rssi 信号强度
     */
    fun onDiscovered(info: DeviceInfo, rssi: UInt?)

    /**
     * 本轮扫描结束
     */
    fun onFinished()

}
