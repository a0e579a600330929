/*
 * Implements DocumentSerializer so that every call to serialize or deserialize throws a
 * RuntimeException. Being internal, it is visible only in this module.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.DocumentSerializer

import java.io.DataInputStream
import java.io.DataOutputStream

import kotlin.reflect.KClass

/**
 * A [DocumentSerializer] which is not expected to be used. Any call to it throws.
 */
internal object FailingSerializer : DocumentSerializer {
    /**
     * Throw expressions have type Nothing, so they satisfy both return types.
     */
    override fun serialize(document: Any, dout: DataOutputStream) = throw RuntimeException("not expected to be called")
    override fun <T : Any> deserialize(clazz: KClass<T>, din: DataInputStream): T =
        throw RuntimeException("not expected to be called")
}
