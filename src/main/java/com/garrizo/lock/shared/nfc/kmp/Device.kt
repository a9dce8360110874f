package com.garrizo.lock.shared.nfc.kmp

data class Device internal constructor(val s: UInt) {
    // Offset of the c-th 4-byte word counted from s
    fun shift(c: UShort): UInt {
        // With s = 16 and c = 3, the result is 16 + 12 = 28.
        return s + (c * 4u)
    }
}
