/*
 * Writes and reads documents with Java object serialization, so they must implement Serializable.
 */
package com.gitlab.galnora.umn.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

/**
 * Uses standard Java Serialization protocol to serialize the objects.
 * Do not use in production. Only suitable for unit tests and in-memory UMNs.
 */
public object JavaDocumentSerializer : DocumentSerializer {
    /**
     * A fresh ObjectOutputStream writes its own stream header on each call, which the matching
     * deserialize consumes by opening its own ObjectInputStream.
     */
    override fun serialize(document: Any, dout: DataOutputStream) {
        ObjectOutputStream(dout).writeObject(document)
    }

    override fun <T : Any> deserialize(clazz: KClass<T>, din: DataInputStream): T =
            clazz.javaObjectType.cast(ObjectInputStream(din).readObject())
}
