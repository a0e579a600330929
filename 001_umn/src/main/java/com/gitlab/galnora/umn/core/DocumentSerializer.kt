/*
 * Implementers supply the stream-based serialize and deserialize, and the default byte-array
 * overloads wrap those calls in in-memory streams.
 */
package com.gitlab.galnora.umn.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import kotlin.reflect.KClass

/**
 * Serializes a document to/from given data streams.
 */
interface DocumentSerializer {
    fun serialize(document: Any, dout: DataOutputStream)

    fun <T: Any> deserialize(clazz: KClass<T>, din: DataInputStream): T

    fun serialize(document: Any): ByteArray {
        val str = ByteArrayOutputStream()
        // DataOutputStream writes straight to the array stream without buffering, so every written
        // byte is already in str.
        serialize(document, DataOutputStream(str))
        return str.toByteArray()
    }

    fun <T: Any> deserialize(clazz: KClass<T>, bytes: ByteArray): T = deserialize(clazz, DataInputStream(ByteArrayInputStream(bytes)))
}
