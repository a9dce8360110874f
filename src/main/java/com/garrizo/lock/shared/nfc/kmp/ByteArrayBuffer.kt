/*
 * A fixed-size byte buffer with one cursor shared by reads and writes. Ints go in and out
 * big-endian, byte runs are copied in or out, and every put or get advances the same position. So
 * after writing, call rewind before reading the data back from the start. Any operation that would
 * run past the end throws IllegalArgumentException instead.
 */
package com.garrizo.lock.shared.nfc.kmp

class ByteArrayBuffer private constructor(private val array: ByteArray) {
    private var position: Int = 0

    val size: Int
        get() = array.size

    val remaining: Int
        get() = size - position

    val bytes: ByteArray
        get() = array.copyOf()

    companion object {
        fun allocate(capacity: Int): ByteArrayBuffer {
            return ByteArrayBuffer(ByteArray(capacity))
        }

        fun wrap(bytes: ByteArray): ByteArrayBuffer {
            // Copies the input, so later changes to the caller's array don't reach the buffer.
            return ByteArrayBuffer(bytes.copyOf())
        }
    }

    fun putInt(value: Int): ByteArrayBuffer {
        if (remaining < 4) throw IllegalArgumentException("Not enough space to put Int")
        // Most significant byte first: for example, 0x01020304 is stored as 01 02 03 04.
        array[position++] = (value shr 24).toByte()
        array[position++] = (value shr 16).toByte()
        array[position++] = (value shr 8).toByte()
        array[position++] = value.toByte()
        return this
    }

    fun getInt(): Int {
        if (remaining < 4) throw IllegalArgumentException("Not enough bytes to get Int")
        // Masking with 0xFF stops sign extension, so the byte 0x80 reads as 128 rather than -128.
        return ((array[position++].toInt() and 0xFF) shl 24) or
                ((array[position++].toInt() and 0xFF) shl 16) or
                ((array[position++].toInt() and 0xFF) shl 8) or
                (array[position++].toInt() and 0xFF)
    }

    fun putBytes(src: ByteArray): ByteArrayBuffer {
        if (remaining < src.size) throw IllegalArgumentException("Not enough space to put bytes")
        src.copyInto(array, position)
        position += src.size
        return this
    }

    fun getBytes(size: Int): ByteArray {
        if (remaining < size) throw IllegalArgumentException("Not enough bytes to get")
        val result = array.copyOfRange(position, position + size)
        position += size
        return result
    }

    fun rewind() {
        position = 0
    }

    fun reset(bytes: ByteArray) {
        if (bytes.size != array.size) throw IllegalArgumentException("New array must have same size")
        bytes.copyInto(array)
        position = 0
    }
}
