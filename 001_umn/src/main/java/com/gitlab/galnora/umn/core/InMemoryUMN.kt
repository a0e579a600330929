/*
 * Keeps documents as live object references in a concurrent map keyed by UUID, plus named
 * unordered utility maps, with no delegate. Create, find, update and delete act straight on that
 * map, so callers get back the very instance they stored. Only findSerialized runs a document
 * through the resolver and serializer.
 */
package com.gitlab.galnora.umn.core

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass
import org.h2.mvstore.type.DataType

/**
 * A quick-and-dirty fake in-memory [UMN] using [ConcurrentHashMap]. Uses null delegate.
 *
 * Nonetheless it's useful to quickly bootstrap your application and have some data in case you don't want to start a local database.
 *
 * Please note that this storage impl behaves unlike the proper [MvstoreUMN]: [MvstoreUMN]
 * serializes the document and therefore two [MvstoreUMN.find] calls with the same ID will return two non-identical document instances,
 * [InMemoryUMN] stores the document as-is and therefore two [InMemoryUMN.find] calls with the same ID will return two identical document instances.
 *
 * Typically you also want your [UtilityMap] to order their keys. The [InMemoryUMN]'s
 * [UtilityMap]s do not order their keys, unlike [MvstoreUMN].
 *
 * So please prefer using [MvstoreUMN.inMemory] instead.
 * @property typeToClassResolver the resolver which can resolve type ID to a class and back, used for serialization.
 */
@Deprecated("Behaves unlike MvstoreUMN: no serialization, unordered keys. Use MvstoreUMN.inMemory().",
        replaceWith = ReplaceWith("MvstoreUMN.inMemory(serializer, typeToClassResolver)"))
public class InMemoryUMN(override val typeToClassResolver: TypeToClassResolver,
                         private val serializer: DocumentSerializer) : UMN {
    /**
     * Holds documents as given and never copies them, so mutating a found document changes the
     * stored one.
     */
    private val map = ConcurrentHashMap<UUID, Any>()
    private val utilityMaps = ConcurrentHashMap<String, UtilityMap<*, *>>()

    override val delegate: UMN? = null

    /**
     * putIfAbsent returns null only when the id was free, so an existing document is kept and
     * false is returned.
     */
    override fun create(document: Any, id: UUID): Boolean = map.putIfAbsent(id, document) == null

    override fun close() {
        map.clear()
        utilityMaps.clear()
    }

    override fun create(document: Any): UUID {
        val id = UUID.randomUUID()
        map[id] = document
        return id
    }

    /**
     * Class.cast passes null through for a missing id and throws ClassCastException when the
     * stored document is not a V.
     */
    override fun <V : Any> find(id: UUID, clazz: KClass<V>): V? = clazz.javaObjectType.cast(map[id])

    override fun exists(id: UUID) = map.containsKey(id)

    override fun update(id: UUID, document: Any) {
        map.updateIfPresent(id) { _, _ -> document }
                ?: throw IllegalArgumentException("The document with id $id does not exist")
    }

    override fun delete(id: UUID) {
        map.remove(id)
    }

    /**
     * Key and value types are ignored; every call for a name returns the one map created first,
     * cast to the caller's K and V.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <K : Comparable<K>, V> openUtilityMap(name: String, keyType: DataType?, valueType: DataType?): UtilityMap<K, V> =
            utilityMaps.getOrPut(name) { InMemoryUtilityMap<K, V>() } as UtilityMap<K, V>

    override fun dropUtilityMap(name: String) {
        utilityMaps.remove(name)
    }

    /**
     * toList copies the keys, so the sequence is a snapshot unaffected by later creates or
     * deletes.
     */
    override val sequenceOfIDs: Sequence<UUID> get() = map.keys.toList().asSequence()

    /**
     * Output is the document's type ID written as a short, followed by the serializer's bytes;
     * null when the id is absent.
     */
    override fun findSerialized(id: UUID): ByteArray? {
        val doc = find(id, Any::class) ?: return null
        val type = typeToClassResolver.toType(doc::class)
        return serializeData { out ->
            out.writeShort(type.toInt())
            serializer.serialize(doc, out)
        }
    }
}
