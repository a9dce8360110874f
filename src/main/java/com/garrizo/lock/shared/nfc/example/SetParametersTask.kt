/*
 * Task that writes the given Parameters to the device and reports the Result through callback.
 */
package com.garrizo.lock.shared.nfc.example

import com.garrizo.lock.shared.nfc.Parameters
import com.garrizo.lock.shared.nfc.Result

data class SetParametersTask(
    override val password: String,
    val parameters: Parameters,
    val callback: (Result) -> Unit
) : Task()
