/*
 * Wraps a UMN so that closing it also closes a log pusher and a log client, while every data
 * operation is passed unchanged to the delegate.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.UtilityMap
import com.gitlab.galnora.umn.core.closeQuietly
import java.io.Closeable
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Closes the following [Closeable]s when ever [close] is called.
 */
class SyncCloserUMN(override val delegate: UMN, private val client: GlobalLogClient, private val pusher: GlobalLogPusher) : UMN {
    override fun close() {
        // The pusher is closed first, then the client, and the delegate last; only the delegate is
        // closed with a plain call, so an exception it throws reaches the caller.
        pusher.closeQuietly()
        client.closeQuietly()
        delegate.close()
    }

    override fun create(document: Any): UUID = delegate.create(document)
    override fun create(document: Any, id: UUID): Boolean = delegate.create(document, id)
    override fun delete(id: UUID, clazz: KClass<*>) = delegate.delete(id, clazz)
    override fun exists(id: UUID): Boolean = delegate.exists(id)
    override fun <V : Any> find(id: UUID, clazz: KClass<V>): V? = delegate.find(id, clazz)
    override fun <V : Any> get(id: UUID, clazz: KClass<V>): V = delegate.get(id, clazz)
    override fun <K : Comparable<K>, V> openUtilityMap(name: String): UtilityMap<K, V> = delegate.openUtilityMap(name)
    override fun <V : Any> update(id: UUID, document: V, clazz: KClass<V>) = delegate.update(id, document, clazz)
}
