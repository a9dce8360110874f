package com.garrizo.lock.shared.nfc.example

import com.garrizo.lock.shared.nfc.Result

/**
 * Asks the device to replace its key with sKey, using password to derive the session key.
 */
data class SetKeyTask(
    override val password: String,
    val sKey: String,
    val callback: (Result) -> Unit
) : Task()
