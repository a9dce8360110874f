/*
 * Sealed base giving each task a password, a user type and a select-error handler.
 */
package com.garrizo.lock.shared.nfc.kmp.example

import com.garrizo.lock.shared.nfc.kmp.UserType

sealed class CommonTask {
    abstract val password: String
    abstract val userType: UserType?
    abstract fun onSelectError()
}
