/*
 * Stores every document as bytes in one MVStore map keyed by UUID. Each stored value is a two-byte
 * type id followed by the serializer's output. Writes go through doc2bytes and reads go through
 * bytes2doc, and both use the type resolver, so the stored id selects the class again on the way
 * back. Utility maps live in the same store under names prefixed with "__", which keeps them apart
 * from the document map. Commits are reached through the UMN.commit extension, which walks the
 * delegate chain to the first instance of this class.
 */
package com.gitlab.galnora.umn.core

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.util.UUID
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass
import org.h2.mvstore.MVMap
import org.h2.mvstore.MVStore
import org.h2.mvstore.type.DataType

/**
 * A [UMN] the documents of which are stored directly inside the [MVStore] store.
 * @property store the MVStore, holds all data associated with this particular [UMN].
 * @property serializer implementation of POJO &lt;-&gt; JSON (or similar) serializer.
 * @property typeToClassResolver Used to resolve type IDs to classes. The type ID is written
 * along with the document itself.
 */
public class MvstoreUMN(
    private val store: MVStore,
    private val serializer: DocumentSerializer,
    override val typeToClassResolver: TypeToClassResolver
) : UMN {
    /**
     * Returning null ends any delegate chain, so the generateSequence walk in UMN.commit stops at
     * this instance.
     */
    override val delegate: UMN? get() = null
    /**
     * Values are raw bytes, so the map itself needs no knowledge of document classes.
     */
    private val map: MVMap<UUID, ByteArray> = store.openMap("ROOT2", MVMap.Builder())

    /**
     * Returns false and keeps the existing document when the id is already taken, because
     * putIfAbsent writes only to a free key.
     */
    override fun create(document: Any, id: UUID): Boolean = map.putIfAbsent(id, doc2bytes(document)) == null

    /**
     * Closes the store. Be sure to call this before closing the app!
     */
    override fun close() {
        store.close()
    }

    /**
     * Commits changes to the store. **Do not call this manually**: use [UMN.commit] which figures
     * out the first [MvstoreUMN] instance present in the [UMN]s tree.
     */
    internal fun commit() {
        store.commit()
    }

    /**
     * Serializes given document into a byte array. The byte array contains two bytes of the document type, then the
     * serialized document.
     * @param doc the document to serialize, not null.
     * @return the resulting byte array.
     */
    private fun doc2bytes(doc: Any): ByteArray = serializeData {
        // The runtime class of doc is resolved, so the stored id matches the object's actual
        // class.
        val type: Short = typeToClassResolver.toType(doc::class)
        // writeShort keeps the low 16 bits, and bytes2doc reads exactly these two bytes back
        // before handing the rest to the serializer.
        it.writeShort(type.toInt())
        serializer.serialize(doc, it)
    }

    /**
     * Read the document located in the given byte array.
     * @param byteArray the byte array.
     * @return the document with the type
     */
    private fun bytes2doc(byteArray: ByteArray): Pair<Any, Short> {
        val din = DataInputStream(ByteArrayInputStream(byteArray))
        // Reading the type first leaves the stream positioned at the start of the serializer's
        // output.
        val type: Short = din.readShort()
        val clazz = typeToClassResolver.toClass(type)
        return serializer.deserialize(clazz, din) to type
    }

    override fun create(document: Any): UUID {
        // A fresh random key is generated on every call and returned to the caller as the new
        // document's id.
        val id = UUID.randomUUID()
        map[id] = doc2bytes(document)
        return id
    }

    override fun <V: Any> find(id: UUID, clazz: KClass<V>): V? {
        // An unknown id gives null rather than an exception.
        val bytes: ByteArray = map[id] ?: return null
        // javaObjectType turns primitive classes such as Int into their boxed Java class, so the
        // cast also works on boxed values; a document of another class raises ClassCastException.
        return clazz.javaObjectType.cast(bytes2doc(bytes).first)
    }

    override fun exists(id: UUID): Boolean = map.containsKey(id)

    override fun update(id: UUID, document: Any) {
        // The lambda ignores the old bytes and stores the new serialization; a null result is
        // treated as a missing id.
        if (map.updateIfPresent(id) { _, _ -> doc2bytes(document) } == null) {
            throw IllegalArgumentException("Document with $id does not exist")
        }
    }

    override fun delete(id: UUID) {
        map.remove(id)
    }

    /**
     * Synchronized so that opening and dropping utility maps on this instance do not interleave.
     */
    @Synchronized
    override fun <K: Comparable<K>, V> openUtilityMap(name: String, keyType: DataType?, valueType: DataType?): UtilityMap<K, V> =
        MvstoreUtilityMap(store, name, keyType, valueType)

    @Synchronized
    override fun dropUtilityMap(name: String) {
        // This is the same "__" prefix that MvstoreUtilityMap uses when it opens the map.
        val mapname = "__$name"
        // The store's meta map holds each map's id under "name." plus the map name; without that
        // entry the map does not exist and nothing is dropped.
        val hexId: String = store.metaMap["name.$mapname"] ?: return
        // The id is stored as hex text, so "1a" yields 26.
        val mapId: Int = hexId.toInt(16)
        var mapById: MVMap<Any, Any>? = store.getMap<Any, Any>(mapId)
        if (mapById == null) {
            // the map isn't open yet; open it by name so that it can be removed.
            mapById = store.openMap(mapname, MVMap.Builder<Any, Any>()
                .keyType(OpaqueDataType)
                .valueType(OpaqueDataType))
        }
        store.removeMap(mapById)
    }

    /**
     * A null start key makes the iterator begin at the smallest key, so ids come in map order.
     */
    override val sequenceOfIDs: Sequence<UUID> get() = map.keyIterator(null).asSequence()

    /**
     * The bytes include the two-byte type prefix and are returned without deserializing.
     */
    override fun findSerialized(id: UUID): ByteArray? = map[id]

    override fun isEmpty(): Boolean = map.isEmpty()

    public companion object {

        /**
         * Creates a new empty [MvstoreUMN] which is kept entirely in RAM.
         */
        public fun inMemory(serializer: DocumentSerializer, typeToClassResolver: TypeToClassResolver): MvstoreUMN =
            MvstoreUMN(MVStore.open(null), serializer, typeToClassResolver)

        /**
         * Attempts to manually open the given mvstore file and recover any issues by dropping the
         * leaked pages.
         * @param file the mvstore file to load
         * @return the number of leaked bytes removed. Zero is good, zero means that there are no lost pages,
         * as it should be.
         */
        public fun dropLeakedPages(file: File): Long = LeakedPages.drop(file)
    }
}

/**
 * Commits changes to the first [MvstoreUMN] found in the chain of [UMN.delegate]s. Does nothing if there is none.
 */
public fun UMN.commit() {
    // The sequence is lazy and ends at the first null delegate, so the walk stops at the first
    // match.
    generateSequence(this) { it.delegate }.filterIsInstance<MvstoreUMN>().firstOrNull()?.commit()
}
