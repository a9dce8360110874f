/*
 * Task holding a password and a callback receiving a Result and a possibly null DeviceLog list.
 */
package com.garrizo.lock.shared.nfc.example

import com.garrizo.lock.shared.nfc.DeviceLog
import com.garrizo.lock.shared.nfc.Result

data class GetLogTask(
    override val password: String,
    val callback: (Result, List<DeviceLog>?) -> Unit,
) : Task()
