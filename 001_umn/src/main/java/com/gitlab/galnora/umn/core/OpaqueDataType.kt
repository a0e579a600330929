/*
 * Allows a map of unknown key and value types to be opened just so it can be read or removed.
 * Every entry reads as its remaining raw bytes, while comparing and writing throw; dropUtilityMap
 * uses this type for both keys and values.
 */
package com.gitlab.galnora.umn.core

import java.nio.ByteBuffer
import org.h2.mvstore.WriteBuffer
import org.h2.mvstore.type.DataType

/**
 * A read-only blob data type which has no knowledge of the ordering of the keys.
 */
internal object OpaqueDataType : DataType {
    override fun compare(a: Any?, b: Any?): Int = throw UnsupportedOperationException("opaque, can't compare")

    /**
     * The memory estimate is the byte-array length, or 0 for null.
     */
    override fun getMemory(obj: Any?): Int = (obj as ByteArray?)?.size ?: 0

    override fun write(buff: WriteBuffer, obj: Any?): Unit = throw UnsupportedOperationException("opaque, read-only")

    override fun write(buff: WriteBuffer, obj: Array<Any?>, len: Int, key: Boolean): Unit = throw UnsupportedOperationException("opaque, read-only")

    /**
     * Consumes all remaining bytes of buff into a single array, so one call reads the whole
     * buffer.
     */
    override fun read(buff: ByteBuffer): Any? {
        if (buff.hasRemaining()) {
            val buf = ByteArray(buff.remaining())
            buff.get(buf)
            return buf
        } else {
            // return empty data.
            return null
        }
    }

    override fun read(buff: ByteBuffer, obj: Array<Any?>, len: Int, key: Boolean) {
        for (i in 0..len-1) obj[i] = read(buff)
    }
}
