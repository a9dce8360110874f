package com.garrizo.lock.shared.nfc

data class Device(
    // 设备的起始位置
    val s: UInt
) {
    /**
     * 将设备的起始位置向前移动
     *
     * @param c 要移动的数量
     * @return 移动后的设备的位置
     */
    fun shift(c: UShort): UInt {
        // c counts 4-byte words, so the result is a byte offset. For example, s=16 and c=3 gives
        // 28. UInt arithmetic wraps on overflow.
        return s + c * 4u
    }
}
