/*
 * Task holding a password and a Ctrl, with separate callbacks for a charge result, whose
 * ChargeLevel may be null, and a control result.
 */
package com.garrizo.lock.shared.nfc.example

import com.garrizo.lock.shared.nfc.ChargeLevel
import com.garrizo.lock.shared.nfc.Ctrl
import com.garrizo.lock.shared.nfc.Result

data class ControlTask(
    override val password: String,
    val ctrl: Ctrl,
    val chargeCallback: (Result, ChargeLevel?) -> Unit,
    val controlCallback: (Result) -> Unit,
) : Task()
