/*
 * Defines a document store that saves arbitrary objects under UUIDs, keeps them in serialized
 * form, and reads them back typed through a requested KClass. The default methods are built on the
 * abstract ones: get wraps find, getSequenceOfSerializedDocs pairs each ID from sequenceOfIDs with
 * the result of findSerialized, and isEmpty only checks whether sequenceOfIDs yields anything.
 * Auxiliary data lives in named utility maps whose keys and values may use H2 MVStore DataType
 * serializers. A store may wrap another through delegate, which forms a chain. Being Closeable, it
 * must be closed by whoever opened it.
 */
package com.gitlab.galnora.umn.core

import java.io.Closeable
import java.util.UUID

import kotlin.reflect.KClass

import org.h2.mvstore.type.DataType

/**
 * A very simple [document database](http://en.wikipedia.org/wiki/Document-oriented_database).
 */
interface UMN : Closeable {
    /**
     * Creates a new document (in a storage-agnostic way) and returns the document's ID.
     * @param document the document data.
     * @return the fresh ID of the created document.
     */
    fun create(document: Any): UUID

    /**
     * Finds a document object by its ID.
     * @param id the ID
     * @param clazz the class of the data object.
     * @return the object, or null if the object was not found.
     */
    fun <V: Any> find(id: UUID, clazz: KClass<V>): V?

    /**
     * Finds a document serialized data by its ID.
     * @param id the ID
     * @return the object, or null if the object was not found.
     */
    fun findSerialized(id: UUID): ByteArray?

    /**
     * Checks if a document with given [id] exists.
     */
    fun exists(id: UUID): Boolean

    /**
     * Finds a document object by its ID; fails if the object does not exist. See also [find].
     * @param id the ID
     * @param clazz the requested object type.
     * @return the object
     * @throws IllegalArgumentException if the object does not exist.
     */
    operator fun <V: Any> get(id: UUID, clazz: KClass<V>): V {
        // A missing document turns into an IllegalArgumentException that names the ID, so unlike
        // find this never returns null. Because the lookup goes through find, get behaves the same
        // way as find for any implementation.
        return find(id, clazz) ?: throw IllegalArgumentException("No document with id $id")
    }

    /**
     * Updates document data of given [id] to a given [document].
     * @param id the document ID
     * @param document the data.
     */
    fun update(id: UUID, document: Any)

    /**
     * Deletes given object from the store, if it's indeed stored there.
     * @param id the object to delete.
     */
    fun delete(id: UUID)

    /**
     * Opens an utility map of given [name]. Such map is capable of storing arbitrary data into the store.
     * @param name the name of the map.
     * @param keyType serializer for map keys; null by default.
     * @param valueType serializer for map values; null by default.
     */
    fun <K : Comparable<K>, V> openUtilityMap(name: String, keyType: DataType? = null, valueType: DataType? = null): UtilityMap<K, V>

    /**
     * Deletes utility map of given [name].
     * @param name the map to delete.
     */
    fun dropUtilityMap(name: String)

    /**
     * If no document of given ID is stored in the database, associate given document with given ID and return true.
     * If a document is stored under [id] already, does nothing and returns false.
     * @param document the document, not null.
     * @param id ID, not null
     * @return true if [document] has been associated with [id], false if there's already a document stored under [id].
     */
    fun create(document: Any, id: UUID): Boolean

    /**
     * If this umn delegates to another UMN, this property returns
     * the umn which this UMN delegates to; returns null otherwise.
     */
    val delegate: UMN?

    val typeToClassResolver: TypeToClassResolver

    /**
     * Produces a sequence of all document IDs stored in the database.
     */
    val sequenceOfIDs: Sequence<UUID>

    /**
     * Produces a sequence of all documents as serialized entities, paired with their IDs. Typically you will only
     * use this for some kind of migration.
     *
     * IDs for which no serialized document can be found are skipped.
     */
    fun getSequenceOfSerializedDocs(): Sequence<Pair<UUID, ByteArray>> = sequenceOfIDs.mapNotNull { id ->
        findSerialized(id)?.let { id to it }
    }

    /**
     * True if the database is empty (doesn't contain any documents).
     */
    fun isEmpty() = sequenceOfIDs.none()
}
