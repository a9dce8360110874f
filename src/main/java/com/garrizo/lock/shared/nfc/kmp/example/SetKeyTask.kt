package com.garrizo.lock.shared.nfc.kmp.example

import com.garrizo.lock.shared.nfc.kmp.Result
import com.garrizo.lock.shared.nfc.kmp.UserType

/**
 * Defaults to SUPERVISOR, unlike the other tasks, which default to NORMAL.
 */
data class SetKeyTask(
    override val password: String,
    override val userType: UserType? = UserType.SUPERVISOR,
    val sKey: String,
    val callback: (Result) -> Unit
) : CommonTask() {

    /**
     * The callback carries only the Result, so ERROR is the whole report.
     */
    override fun onSelectError() {
        callback(Result.ERROR)
    }
}
