/*
 * Carries a password, a user type defaulting to NORMAL, unsigned-int data and an index, plus a
 * callback taking a Result and an optional list.
 */
package com.garrizo.lock.shared.nfc.kmp.example

import com.garrizo.lock.shared.nfc.kmp.Result
import com.garrizo.lock.shared.nfc.kmp.UserType

data class CallFunctionTask(
    override val password: String,
    override val userType: UserType? = UserType.NORMAL,
    val data: List<UInt>,
    val index: UByte,
    val callback: (Result, List<UInt>?) -> Unit
) : CommonTask() {

    override fun onSelectError() {
    }
}
