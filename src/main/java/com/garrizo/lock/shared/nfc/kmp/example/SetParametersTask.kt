/*
 * Carries a password, user type and parameters as a task, and reports Result.ERROR to its callback
 * from onSelectError.
 */
package com.garrizo.lock.shared.nfc.kmp.example

import com.garrizo.lock.shared.nfc.kmp.Parameters
import com.garrizo.lock.shared.nfc.kmp.Result
import com.garrizo.lock.shared.nfc.kmp.UserType

data class SetParametersTask(
    override val password: String,
    override val userType: UserType? = UserType.NORMAL,
    val parameters: Parameters,
    val callback: (Result) -> Unit,
) : CommonTask() {

    override fun onSelectError() {
        callback(Result.ERROR)
    }
}
