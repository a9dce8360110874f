/*
 * Pairs credentials and a Ctrl command with two callbacks, one for charge level and one for
 * control progress; ignoreProgress defaults to false.
 */
package com.garrizo.lock.shared.nfc.kmp.example

import com.garrizo.lock.shared.nfc.kmp.ChargeLevel
import com.garrizo.lock.shared.nfc.kmp.ControlProgress
import com.garrizo.lock.shared.nfc.kmp.Ctrl
import com.garrizo.lock.shared.nfc.kmp.Result
import com.garrizo.lock.shared.nfc.kmp.UserType

data class ControlTask(
    override val password: String,
    override val userType: UserType? = UserType.NORMAL,
    val ctrl: Ctrl,
    val ignoreProgress: Boolean = false,
    val chargeCallback: (Result, ChargeLevel?) -> Unit,
    val controlCallback: (Result, ControlProgress?) -> Unit
) : CommonTask() {

    /**
     * On a select error only chargeCallback is invoked, with ERROR and a null level.
     */
    override fun onSelectError() {
        chargeCallback(Result.ERROR, null)
    }
}
