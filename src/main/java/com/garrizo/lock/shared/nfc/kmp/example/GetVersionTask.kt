/*
 * Pairs credentials with one callback that gets a Result and an optional list of unsigned ints.
 */
package com.garrizo.lock.shared.nfc.kmp.example

import com.garrizo.lock.shared.nfc.kmp.Result
import com.garrizo.lock.shared.nfc.kmp.UserType

data class GetVersionTask(
    override val password: String,
    override val userType: UserType? = UserType.NORMAL,
    val callback: (Result, List<UInt>?) -> Unit
) : CommonTask() {

    /**
     * A select error yields ERROR and a null list.
     */
    override fun onSelectError() {
        callback(Result.ERROR, null)
    }

}
