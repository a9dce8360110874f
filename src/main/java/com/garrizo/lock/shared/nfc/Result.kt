/*
 * Three outcomes passed to the task callbacks.
 */
package com.garrizo.lock.shared.nfc

enum class Result {
    OK,
    ERROR,
    UNAUTHORIZED
}
