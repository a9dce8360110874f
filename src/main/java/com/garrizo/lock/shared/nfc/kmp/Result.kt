package com.garrizo.lock.shared.nfc.kmp

/**
 * Enum representing the result of an operation
 */
enum class Result {
    /**
     * Callers get UNAUTHORIZED separately from ERROR, so a rejected user is distinguishable from a
     * failure.
     */
    OK,
    ERROR,
    UNAUTHORIZED
}
