package com.garrizo.lock.shared.nfc

enum class Ctrl(val value: UByte) {
    LOCK(1u),
    UNLOCK(2u);

    companion object {
        /**
         * 根据值查找 Ctrl
         *
         * @param value 值
         * @return 对应的 Ctrl, 不存在时为 null
         */
        fun fromValue(value: UByte): Ctrl? {
            // This rebuilds the lookup map on every call. It returns null for any byte other than
            // 1 or 2.
            return entries.associateBy(Ctrl::value)[value]
        }
    }
}
