/*
 * Receives the results of an NFC session on Android: tag discovery, session end, and the outcomes
 * of charging, control, key-setting and custom-data tasks.
 */
package com.garrizo.lock.shared.nfc.kmp

interface AndroidNFCCallbacks {
    fun discovered(id: Long, isNew: Boolean, rssi: Int?)
    fun finished()
    fun charging(result: Result, level: Int?)
    fun controlling(result: Result, progress: Int?, ctrl: Ctrl)
    fun setKey(result: Result, password: String)
    fun customData(result: Result, config: CustomDataConfig, data: ByteArray?)
}
