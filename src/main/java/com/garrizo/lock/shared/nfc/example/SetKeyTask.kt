package com.garrizo.lock.shared.nfc.example

import com.garrizo.lock.shared.nfc.Result

/**
 * Asks the device to replace its key with the one derived from password, under the supervisor key
 * sKey.
 */
data class SetKeyTask(
    override val password: String,
    val sKey: String,
    val callback: (Result) -> Unit
) : Task()
