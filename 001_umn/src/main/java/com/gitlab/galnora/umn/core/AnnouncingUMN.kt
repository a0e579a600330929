package com.gitlab.galnora.umn.core

import java.util.UUID
import kotlin.reflect.KClass
import org.h2.mvstore.type.DataType

/**
 * Sends a [LogRecord] whenever a CRUD operation gets performed on the [delegate].
 */
class AnnouncingUMN(override val delegate: UMN, val listener: Listener) : UMN {
    /**
     * Listens to the log record being written by one of the wrapped [UMN].
     * This callback gets executed *after* the [UMN] persisted the change.
     */
    fun interface Listener {
        fun onRecord(logRecord: LogRecord)
    }

    override fun create(document: Any, id: UUID): Boolean {
        // Announced only when the id was free and the document was created.
        val created = delegate.create(document, id)
        if (created) listener.onRecord(LogRecord.DocumentCreated(document, typeToClassResolver.toType(document::class), id))
        return created
    }

    override fun create(document: Any): UUID {
        // The delegate persists first; the listener is called only after that returns, and never
        // if it throws.
        val id = delegate.create(document)
        // The type is resolved from the document's runtime class, not from any declared type.
        listener.onRecord(LogRecord.DocumentCreated(document, typeToClassResolver.toType(document::class), id))
        return id
    }

    override fun <V : Any> find(id: UUID, clazz: KClass<V>): V? = delegate.find(id, clazz)

    override fun exists(id: UUID): Boolean = delegate.exists(id)

    override fun update(id: UUID, document: Any) {
        delegate.update(id, document)
        listener.onRecord(LogRecord.DocumentUpdated(document, typeToClassResolver.toType(document::class), id))
    }

    override fun delete(id: UUID) {
        delegate.delete(id)
        // Only the id is announced, since the document is no longer available.
        listener.onRecord(LogRecord.DocumentDeleted(id))
    }

    override fun <K : Comparable<K>, V> openUtilityMap(name: String, keyType: DataType?, valueType: DataType?): UtilityMap<K, V> = delegate.openUtilityMap(name, keyType, valueType)

    override fun dropUtilityMap(name: String) = delegate.dropUtilityMap(name)

    override fun close() {
        delegate.close()
    }

    override fun findSerialized(id: UUID): ByteArray? = delegate.findSerialized(id)

    override val typeToClassResolver: TypeToClassResolver
        get() = delegate.typeToClassResolver

    override val sequenceOfIDs: Sequence<UUID>
        get() = delegate.sequenceOfIDs
}
