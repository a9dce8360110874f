/*
 * Base for NFCHelper operations; each carries the password used to derive its key.
 */
package com.garrizo.lock.shared.nfc.example

sealed class Task {
    abstract val password: String
}
