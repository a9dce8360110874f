/*
 * Pairs credentials with one callback that receives a Result and an optional list of DeviceLog
 * entries.
 */
package com.garrizo.lock.shared.nfc.kmp.example

import com.garrizo.lock.shared.nfc.kmp.DeviceLog
import com.garrizo.lock.shared.nfc.kmp.Result
import com.garrizo.lock.shared.nfc.kmp.UserType

data class GetLogTask(
    override val password: String,
    override val userType: UserType? = UserType.NORMAL,
    val callback: (Result, List<DeviceLog>?) -> Unit
) : CommonTask() {

    /**
     * A select error reports ERROR with a null log list.
     */
    override fun onSelectError() {
        callback(Result.ERROR, null)
    }

}
