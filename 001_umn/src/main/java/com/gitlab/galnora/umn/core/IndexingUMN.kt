/*
 * Wraps a UMN store and keeps secondary indices in step with its documents: every create, update
 * and delete made through this wrapper first computes each index's key changes from the old and
 * new document, then writes through the delegate, then applies those changes, all under one global
 * lock. On construction it drops the stored maps of indices whose names are no longer passed and
 * rebuilds those not flagged as complete in the INDEX_STATE map, scanning every document once.
 * Each IndexImpl owns one utility map from index key to an array of value-document UUIDs, and
 * serves lookups, paging and descending scans over it. Indices are identified by name alone, both
 * in memory and across opens.
 */
package com.gitlab.galnora.umn.core

import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.reflect.KClass
import org.h2.mvstore.type.DataType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Provides indexing services to the [UMN].
 * All updates to the indices are done when a corresponding document
 * is updated/removed/inserted, synchronously.
 *
 * You can always get the underlying UMN by accessing [delegate].
 */
public class IndexingUMN(override val delegate: UMN, indices: Set<IndexDef<*, *, *>>) : UMN by delegate {
    /**
     * Serializes every index mutation: the initial build, create, update and delete.
     * registerUnregisterIndices refuses to run without it, while reads through find, exists and
     * the IndexImpl query methods never take it.
     */
    private val indexUpdaterGlobalLock = ReentrantLock()

    /**
     * Defines an index: which keys are extracted from documents of [documentType], and which
     * [valueType] document ID is registered under those keys.
     *
     * The indices are only updated when a document is updated through this UMN instance.
     * Once the document is updated through the underlying UMN [delegate], the indices become out of sync with the data in the database.
     *
     * Use [IndexingUMN.getIndex] to obtain the index instance.
     */
    public class IndexDef<K : Comparable<K>, D: Any, V: Any>(
        public val name: String,
        public val keyGetter: (D) -> Set<K>,
        public val documentType: KClass<D>,
        public val valueType: KClass<V>,
        public val valueIdGetter: (docId: UUID, D) -> UUID,
    ) {
        public companion object {
            /**
             * Creates an index whose values are the indexed documents themselves.
             * @param name the index name
             * @param keyGetter extracts one or more index keys from the document
             * @param documentType the type of the indexed documents
             */
            public fun <K : Comparable<K>, D: Any> simple(name: String, keyGetter: (D) -> Set<K>, documentType: KClass<D>): IndexDef<K, D, D> =
                IndexDef(name, keyGetter, documentType, documentType) { id, _ -> id}
        }
        // Equality and hashing use only the name, so two definitions with the same name but
        // different getters count as the same index. This matches indexMap and the INDEX_STATE
        // entries, which are keyed by name too.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            // The javaClass comparison above guarantees this cast succeeds.
            other as IndexDef<*, *, *>

            if (name != other.name) return false

            return true
        }

        override fun hashCode(): Int {
            return name.hashCode()
        }

        override fun toString(): String = "IndexDef(name='$name')"

        /**
         * Creates an [IndexImpl] instance for this index definition, backed by given [umn].
         */
        internal fun toImpl(umn: IndexingUMN): IndexImpl<K, D, V> = umn.IndexImpl(this)
    }

    /**
     * Each toImpl opens that index's utility map right away. If two passed definitions share a
     * name, associate keeps the last one.
     */
    private val indexMap: Map<String, IndexImpl<*, *, *>> = indices.associate { it.name to it.toImpl(this) }

    /**
     * A plain utility map: name of each index to a boolean flag: `true` if the index
     * has been built, `false` if the building is in progress (or has been interrupted).
     */
    private val indexState: UtilityMap<String, Boolean> = delegate.openUtilityMap("INDEX_STATE")

    /**
     * indexMap and indexState are declared above this block, so they are initialized before it
     * reads them. The block holds the lock because it writes both the index maps and the state
     * map.
     */
    init {
        indexUpdaterGlobalLock.withLock {
            // first, reclaim storage of indices which are no longer passed, then build the indices
            // which haven't been fully built yet.
            clearDroppedIndices()

            // An index is built when its flag is false (an interrupted build) or absent (a newly
            // passed index); `!= true` covers both. Example: state {a=true, b=false} with a, b and
            // c passed builds b and c and leaves a as stored.
            build(indexMap.values.filter { indexState.find(it.def.name) != true })
        }
    }

    /**
     * Example: state holds {a, old} and only a is passed, so dropped is [old]. The map INDEX2_old
     * is dropped and then the state entry for old is cleared.
     */
    private fun clearDroppedIndices() {
        // [indexState] holds an entry for every index built so far. Passed indices are in [indexMap].
        // Anything else is an index which has been dropped, or whose name has been changed;
        // its map is dropped to reclaim storage.
        val dropped = indexState.keyIterator().filter { it !in indexMap.keys }.toList()
        if (dropped.isEmpty()) return

        // Each drop is independent; one failing to drop must neither crash the open nor stop the others.
        // A failed drop keeps its entry and is retried on the next open.
        val cleared = dropped.filter { name ->
            try {
                // Each index's data lives in its own utility map named through indexMapName, so
                // dropping it leaves the other indices and the state map untouched.
                delegate.dropUtilityMap(indexMapName(name))
                true
            } catch (e: Exception) {
                log.error("Failed to clear index $name, no longer passed; retrying on the next open", e)
                false
            }
        }
        if (cleared.isEmpty()) return

        // Only after the data is erased do the entries go too.
        commit()
        // A null is written for each cleared name, the same way registerUnregisterIndices writes
        // null for a key whose last ID is gone.
        cleared.forEach { indexState.put(it, null) }
        log.info("Cleared the entries of indices no longer passed: $cleared")
    }

    /**
     * All indices in the list share one scan of delegate.sequenceOfIDs: each document is loaded
     * once and handed to every Builder. The full key-to-IDs mapping of these indices is held in
     * memory until write.
     */
    private fun build(indices: List<IndexImpl<*, *, *>>) {
        if (indices.isEmpty()) return

        val start = System.currentTimeMillis()
        val names = indices.map { it.def.name }

        // flag the indices as not having been built, so that an interrupted build is redone on the next open.
        names.forEach { indexState.put(it, false) }
        commit()
        // clear any leftovers of a previous, interrupted build.
        indices.forEach { it.clear() }
        // Builders are created only after the clear, and nothing reaches the index maps until
        // write is called on them.
        val builders = indices.map { it.Builder() }

        // documents which fail to load are skipped; a single corrupt document must not fail the whole build.
        var count = 0
        for (id in delegate.sequenceOfIDs) {
            val document: Any = try {
                // Loading as Any lets every document through, and each Builder filters by its own
                // documentType. A null result is skipped and is not counted.
                delegate.find(id, Any::class) ?: continue
            } catch (e: Exception) {
                log.error("Building indices $names: skipping document $id, which fails to load", e)
                continue
            }
            builders.forEach { it.add(id, document) }
            // count counts documents that loaded, not documents that any index accepted. It is
            // used only in the log line.
            count++
        }
        builders.forEach { it.write() }
        // commit the index writes before flipping the flags: after a crash, the flag must never
        // advertise an index whose content isn't there.
        commit()
        // The flags become true only here, after every builder has written. An exception anywhere
        // above leaves them false, so the build repeats on the next open.
        names.forEach { indexState.put(it, true) }

        log.info("Built indices $names over $count documents in ${System.currentTimeMillis() - start} ms")
    }

    /**
     * Keys are computed before the write, but they are applied only when delegate.create returns
     * true. When it returns false, no index is touched.
     */
    override fun create(document: Any, id: UUID): Boolean = indexUpdaterGlobalLock.withLock {
        val indexUpdates: List<(UUID) -> Unit> = prepareIndexUpdates(document, null)
        val created: Boolean = delegate.create(document, id)
        if (created) {
            indexUpdates.forEach { it.invoke(id) }
        }
        created
    }

    /**
     * The ID is known only after delegate.create returns, which is why each prepared update is a
     * closure taking the ID.
     */
    override fun create(document: Any): UUID = indexUpdaterGlobalLock.withLock {
        val indexUpdates: List<(UUID) -> Unit> = prepareIndexUpdates(document, null)
        val id: UUID = delegate.create(document)
        indexUpdates.forEach { it.invoke(id) }
        id
    }

    /**
     * Returns one closure per index. Each closure captures the keys computed now, so it never
     * rereads the document. A null oldDoc means nothing is unregistered, and a null newDoc means
     * nothing is registered.
     */
    private fun prepareIndexUpdates(newDoc: Any?, oldDoc: Any?): List<(UUID) -> Unit> {
        return indexMap.values.map { it.prepareUpdate(newDoc, oldDoc) }
    }

    /**
     * Reads go straight to the delegate without taking the lock.
     */
    override fun <V : Any> find(id: UUID, clazz: KClass<V>): V? = delegate.find(id, clazz)

    override fun exists(id: UUID): Boolean = delegate.exists(id)

    /**
     * The document is loaded first so that its keys are known. An unknown ID returns early,
     * without any call to delegate.delete.
     */
    override fun delete(id: UUID) {
        indexUpdaterGlobalLock.withLock {
            val document = find(id, Any::class) ?: return

            val indexUpdates = prepareIndexUpdates(null, document)
            delegate.delete(id)
            indexUpdates.forEach { it.invoke(id) }
        }
    }

    override fun update(id: UUID, document: Any): Unit = indexUpdaterGlobalLock.withLock {
        // The old document supplies the keys to unregister. When it is null, the update only
        // registers the new document's keys.
        val oldDoc: Any? = get(id, Any::class)
        val indexUpdates: List<(UUID) -> Unit> = prepareIndexUpdates(document, oldDoc)
        // An exception from the delegate propagates before any closure runs, so the indices keep
        // their previous content, as they do in create and delete.
        delegate.update(id, document)
        indexUpdates.forEach { it.invoke(id) }
    }

    override fun <K : Comparable<K>, V> openUtilityMap(name: String, keyType: DataType?, valueType: DataType?): UtilityMap<K, V> = delegate.openUtilityMap(name, keyType, valueType)

    override fun dropUtilityMap(name: String) = delegate.dropUtilityMap(name)

    /**
     * Only the delegate is closed; no index state is written here.
     */
    override fun close() = delegate.close()

    private companion object {
        @JvmStatic
        private val log: Logger = LoggerFactory.getLogger(IndexingUMN::class.java)

        // The prefix keeps index maps apart from INDEX_STATE. Renaming an index changes its map
        // name, so the old map is dropped by clearDroppedIndices and the new one is built from
        // scratch.
        private fun indexMapName(indexName: String) = "INDEX2_$indexName"
    }

    /**
     * Returns the index of given [name]. Fails if no index of that name has been passed to this UMN.
     */
    public fun <K : Comparable<K>, D: Any, V: Any> getIndex(name: String): IndexImpl<K, D, V> {
        // The type arguments are taken from the caller unchecked, so a mismatch shows up only when
        // keys or documents are used.
        val impl: IndexImpl<*, *, *> = indexMap.get(name) ?: error("Unknown index name $name, available indices: ${indexMap.keys}")
        @Suppress("UNCHECKED_CAST")
        return impl as IndexImpl<K, D, V>
    }

    /**
     * Returns the index for given definition. Fails if the index has not been passed to this UMN.
     */
    public fun <K : Comparable<K>, D: Any, V: Any> getIndex(index: IndexDef<K, D, V>): IndexImpl<K, D, V> {
        // Lookup goes by name only, consistent with IndexDef equality. A different definition that
        // shares the name returns the registered index.
        val impl: IndexImpl<*, *, *> = indexMap.get(index.name) ?: error("Unknown index $index, available indices: ${indexMap.keys}")
        @Suppress("UNCHECKED_CAST")
        return impl as IndexImpl<K, D, V>
    }

    /**
     * Provides access to the raw key-value index data, grouped by the index key. Use [IndexingUMN.getIndex] to obtain this.
     *
     * Each index key maps to the UUIDs of the [IndexDef.valueType] documents which match that key.
     */
    public inner class IndexImpl<K : Comparable<K>, D: Any, V: Any> internal constructor(public val def: IndexDef<K, D, V>) {
        /**
         * The same key type orders both the stored map and the Builder's TreeMap, so the builder
         * sorts keys exactly as the store does.
         */
        private val keyType = CompositeKeyDataType()

        /**
         * A map keyed by the index key. Each entry provides the IDs of documents that match given key.
         */
        private val indexStore: UtilityMap<K, Array<UUID>> = delegate.openUtilityMap(indexMapName(def.name), keyType)

        /**
         * Clears the index completely. Used when rebuilding.
         */
        internal fun clear() = indexStore.clear()

        //
        // index updater lock must already be held!
        //

        /**
         * Registers and unregisters the (document ID) in given indices. The global lock must be held.
         * @param id the ID of the value which is to be registered or unregistered
         * @param register contains index keys (transformed from the document) where the document should be registered
         * @param unregister contains index keys (transformed from the document) where the document should be unregistered. Keys present in both [register] and [unregister] are ignored.
         */
        private fun registerUnregisterIndices(id: UUID, register: Set<K>, unregister: Set<K>) {
            // Reading an array and putting back a changed copy is not atomic, so two threads
            // updating one key concurrently could lose an ID without the global lock.
            if (!indexUpdaterGlobalLock.isHeldByCurrentThread) throw IllegalStateException("lock not held!")
            // Example: register {a, b} and unregister {b, c} adds the ID under a only and removes
            // it from c only. Key b is left as it is.
            val indicesToRegister = register - unregister
            val indicesToUnregister = unregister - register

            indicesToRegister.forEach { index ->
                indexStore.find(index).let { value ->
                    if (value == null) {
                        // A key seen for the first time gets a one-element array.
                        indexStore.put(index, arrayOf(id))
                    } else {
                        if (!value.contains(id)) {
                            // `value + id` creates a new array with the ID appended, so IDs under
                            // a key keep registration order. The contains check makes repeated
                            // registration a no-op, so each ID appears at most once per key.
                            indexStore.put(index, value + id)
                        }
                    }
                }
            }

            indicesToUnregister.forEach { index ->
                indexStore.find(index)?.let { value ->
                    if (value.contains(id)) {
                        val newValue = value.filterNot { it == id }.toTypedArray()
                        // An emptied array is written as null rather than stored empty. An ID that
                        // is not registered under the key leaves the entry untouched.
                        indexStore.put(index, newValue.ifEmpty { null })
                    }
                }
            }
        }

        /**
         * Counts distinct IDs across all keys by scanning every key through getCount, so the cost
         * grows with the index size.
         */
        public val size: Int get() = getCount(For.all())

        /**
         * javaObjectType gives the boxed class for primitive KClasses, so isInstance matches boxed
         * values. Documents that are null or of another type contribute no keys.
         */
        internal fun prepareUpdate(newDoc: Any?, oldDoc: Any?): (UUID) -> Unit {
            // documents of other types are not indexed by this index.
            val docType: Class<D> = def.documentType.javaObjectType
            val newD: D? = if (docType.isInstance(newDoc)) docType.cast(newDoc) else null
            val oldD: D? = if (docType.isInstance(oldDoc)) docType.cast(oldDoc) else null

            // compute the keys up front, before the document gets written.
            val newKeys = newD?.let { def.keyGetter(it) } ?: setOf()
            val oldKeys = oldD?.let { def.keyGetter(it) } ?: setOf()

            // valueIdGetter runs inside the closure, because the document ID it needs is known
            // only after the write.
            return { id ->
                val newValueId = newD?.let { def.valueIdGetter(id, it) }
                val oldValueId = oldD?.let { def.valueIdGetter(id, it) }
                // When both documents map to the same value ID, one call diffs the key sets, so
                // unchanged keys are not rewritten. Otherwise the old value ID leaves all old keys
                // and the new one joins all new keys. Example: a create has no old document, so it
                // only registers. An index from simple always yields the document ID on both sides
                // and always diffs.
                if (newValueId != null && newValueId == oldValueId) {
                    registerUnregisterIndices(newValueId, newKeys, oldKeys)
                } else {
                    if (oldValueId != null) registerUnregisterIndices(oldValueId, setOf(), oldKeys)
                    if (newValueId != null) registerUnregisterIndices(newValueId, newKeys, setOf())
                }

            }
        }

        //
        // map read access
        //

        /**
         * True if this index has no keys.
         */
        public val isEmpty: Boolean get() = indexStore.isEmpty()

        /**
         * The sequence is lazy and ordered by ascending key, and within a key by registration
         * order. An ID registered under several keys appears once per key.
         */
        public fun getSequenceOfIDs(forKeys: For<K>): Sequence<UUID> {
            if (forKeys.isEmpty()) return emptySequence()
            return when (forKeys) {
                is For.All -> indexStore.values().asSequence().filterNotNull().flatMap { it.asSequence() }
                is For.Key -> indexStore.find(forKeys.key)?.asSequence() ?: emptySequence()
                // The set may be unordered; iterate it in ascending key order.
                is For.KeySet -> forKeys.set
                    .sorted()
                    .asSequence()
                    .mapNotNull { indexStore.find(it) }
                    .flatMap { it.asSequence() }
                is For.KeyRange -> indexStore.keyIterator(forKeys.range).mapNotNull { indexStore.find(it) }.flatMap { it.asSequence() }
            }
        }

        /**
         * Returns the first ID under the smallest matching key, or null when nothing matches.
         */
        public fun findFirstID(forKeys: For<K>): UUID? = getSequenceOfIDs(forKeys).firstOrNull()

        /**
         * Walks every ID under every key, so the cost grows with the whole index.
         */
        public fun containsValueDocument(id: UUID): Boolean = getSequenceOfIDs(For.all()).contains(id)

        /**
         * IDs whose value document no longer loads are dropped, so this sequence can be shorter
         * than the ID sequence.
         */
        public fun getSequenceOfDocs(forKeys: For<K>): Sequence<Pair<UUID, V>> = getSequenceOfIDs(forKeys).mapNotNull { id ->
            delegate.find(id, def.valueType)?.let { id to it }
        }

        public fun findFirstDoc(forKeys: For<K>): Pair<UUID, V>? = getSequenceOfDocs(forKeys).firstOrNull()

        /**
         * Finds IDs of all documents for given keys. This materializes all IDs in memory; consider using
         * [findAllIDsPaged] instead.
         */
        public fun findAllIDs(forKeys: For<K>): Set<UUID> =
            getSequenceOfIDs(forKeys).toSet()

        /**
         * Finds all documents for given keys. This materializes all documents in memory; consider using
         * [findAllDocsPaged] instead.
         */
        public fun findAllDocs(forKeys: For<K>): Map<UUID, V> =
            getSequenceOfDocs(forKeys).toMap()

        /**
         * Returns a subset of all documents.
         * @param page the page range. The index starts at zero; [IntRange.last] is inclusive.
         * @return map sorted by index keys in ascending order.
         */
        public fun findAllDocsPaged(forKeys: For<K>, page: IntRange = 0..Int.MAX_VALUE): Map<UUID, V> {
            // An empty range such as 5..4, or an empty key selection, returns an empty map without
            // scanning.
            if (page.isEmpty() || forKeys.isEmpty()) return mapOf()
            // The full default range goes to findAllDocs, whose toMap keeps one entry per ID.
            if (page == 0..Int.MAX_VALUE) return findAllDocs(forKeys)
            val result = LinkedHashMap<UUID, V>()
            var currentIndex = 0
            // Example: IDs a, b, c, d in order and page 1..2. a takes position 0, b and c take 1
            // and 2 and are added, then currentIndex reaches 3, which is past page.last, so the
            // loop stops with {b, c}.
            // the same document may be registered under multiple keys; distinct counts it once.
            for (id in getSequenceOfIDs(forKeys).distinct()) {
                // documents which no longer exist are not counted.
                if (delegate.exists(id)) {
                    // The existence check comes before the position is taken, so IDs whose
                    // documents were deleted do not occupy page slots.
                    if (currentIndex in page) {
                        delegate.find(id, def.valueType)?.let { result[id] = it }
                    }
                    currentIndex++
                    if (currentIndex > page.last) break
                }
            }
            return result
        }

        /**
         * Returns a subset of IDs of all documents.
         * @param page the page range. The index starts at zero; [IntRange.last] is inclusive.
         * @return a set sorted by index keys in ascending order.
         */
        public fun findAllIDsPaged(forKeys: For<K>, page: IntRange = 0..Int.MAX_VALUE): Set<UUID> {
            if (page.isEmpty() || forKeys.isEmpty()) return setOf()
            // Unlike findAllDocsPaged, positions here count every registered ID without asking the
            // delegate whether its document exists.
            if (page == 0..Int.MAX_VALUE) return findAllIDs(forKeys)
            val result = LinkedHashSet<UUID>()
            var currentIndex = 0
            // the same document may be registered under multiple keys; distinct counts it once.
            for (id in getSequenceOfIDs(forKeys).distinct()) {
                if (currentIndex in page) {
                    result.add(id)
                }
                currentIndex++
                if (currentIndex > page.last) break
            }
            return result
        }

        /**
         * For a single key, the array's length is the answer without a scan; both registration and
         * Builder.write keep each array free of repeated IDs. Other selections scan and use
         * distinct, which holds every distinct ID in memory.
         */
        public fun getCount(forKeys: For<K>): Int = if (forKeys.isEmpty()) 0 else if (forKeys is For.Key) indexStore.find(forKeys.key)?.size ?: 0 else getSequenceOfIDs(forKeys).distinct().count()

        /**
         * Keys run in descending order, but IDs within one key keep their registration order. For
         * For.Key, the result is therefore the same as the ascending sequence.
         */
        private fun getDescSequenceOfIDs(forKeys: For<K>): Sequence<UUID> {
            if (forKeys.isEmpty()) return emptySequence()
            return when (forKeys) {
                is For.All -> getDescSequenceOfAllDocIDs()
                is For.Key -> indexStore.find(forKeys.key)?.asSequence() ?: emptySequence()
                // The set may be unordered; iterate it in descending key order.
                is For.KeySet -> forKeys.set.sorted().asReversed().asSequence().mapNotNull { indexStore.find(it) }.flatMap { it.asSequence() }
                is For.KeyRange -> getDescSequenceOfAllDocIDs(forKeys.range.endInclusive, forKeys.range.start)
            }
        }

        /**
         * Returns a sequence of all document IDs in descending index key order.
         * @param maxKey the maximum index key (inclusive, the key at which we start). Defaults to the largest index key.
         * @param minKey the minimum index key (inclusive, where we stop). If null, the sequence runs down to the smallest index key.
         */
        private fun getDescSequenceOfAllDocIDs(maxKey: K? = indexStore.largestKey, minKey: K? = null): Sequence<UUID> {
            // The sequence ends when lowerKey returns null below the smallest key. On an empty
            // index, maxKey defaults to null and the sequence is empty.
            return generateSequence(maxKey) { indexStore.lowerKey(it) }
                // if maxKey < minKey then the very first key fails the check and an empty sequence is returned.
                .takeWhile { minKey == null || it >= minKey }
                .mapNotNull { indexStore.find(it) }
                .flatMap { it.asSequence() }
        }

        /**
         * Returns a sequence of all documents for [forKeys], in descending index key order.
         */
        private fun getDescSequenceOfDocs(forKeys: For<K>): Sequence<Pair<UUID, V>> =
            getDescSequenceOfIDs(forKeys).mapNotNull { id ->
                delegate.find(id, def.valueType)?.let { id to it }
            }

        /**
         * Returns the first document under the largest matching key whose document still loads.
         */
        public fun findLastDoc(forKeys: For<K>): Pair<UUID, V>? = getDescSequenceOfDocs(forKeys).firstOrNull()
        /**
         * Returns the first ID under the largest matching key, without loading any document.
         */
        public fun findLastID(forKeys: For<K>): UUID? = getDescSequenceOfIDs(forKeys).firstOrNull()

        /**
         * Yields keys only. For.KeySet keeps the set's own iteration order and drops keys absent
         * from the store, while the other cases come out in ascending store order.
         */
        public fun keySequence(keys: For<K>): Sequence<K> {
            if (keys.isEmpty()) return emptySequence()
            return when (keys) {
                is For.All -> indexStore.keyIterator()
                is For.Key -> indexStore.keyIterator(keys.key..keys.key)
                is For.KeyRange -> indexStore.keyIterator(keys.range)
                is For.KeySet -> keys.set.asSequence().filter { indexStore.containsKey(it) }
            }
        }

        /**
         * Number of keys in the index.
         */
        public fun keyCount(): Int = indexStore.keyCount()

        /**
         * Returns a page of keys, for display of index keys to the user.
         * @param indices page of indices to return, the range is inclusive.
         * @param descending if true, the keys are paged in descending order.
         * @return the keys at given [indices].
         */
        public fun keyPage(indices: IntRange, descending: Boolean = false): List<K> {
            // Ascending pages go straight to the store.
            if (!descending) return indexStore.keyPage(indices)
            if (indices.isEmpty()) return listOf()
            // no need to check for indices.last < 0: if that's the case then indices.first < 0 as well.
            require(indices.first >= 0) { "$indices contains negative indices" }
            // Page positions are mirrored from the end. Example: 10 keys, so last is 9; indices
            // 0..2 become 7..9, and the fetched keys are reversed to give the keys at 9, 8 and 7.
            // A request for 8..12 becomes -3..1 and is clipped to 0..1. A request for 12..15
            // becomes 0..-3, which is empty.
            val last = indexStore.keyCount() - 1
            val indicesReversed = (last - indices.last).coerceAtLeast(0)..(last - indices.first)
            return indexStore.keyPage(indicesReversed).asReversed()
        }

        /**
         * Returns a [PagedList] of keys which fetches the keys on demand, page by page.
         * @param pageSize number of keys fetched at once.
         * @param dataMissingMarker the value passed to [PagedList] for keys which are missing.
         */
        public fun keyPagedList(pageSize: Int, descending: Boolean = false, dataMissingMarker: K? = null): List<K> =
            // keys are not materialized in memory, but fetched on-demand.
            PagedList(keyCount(), pageSize, dataMissingMarker) { keyPage(it, descending) }

        /**
         * Collects key-to-value-ID entries in memory during a rebuild, sorted by the store's own
         * key comparator, so that write puts keys in ascending order.
         */
        public inner class Builder {
            private val entries = TreeMap<K, MutableList<UUID>>(Comparator { a, b ->
                keyType.compare(a, b)
            })

            public fun add(id: UUID, document: Any) {
                // documents of other types are not indexed by this index.
                val docType: Class<D> = def.documentType.javaObjectType
                if (!docType.isInstance(document)) return
                try {
                    val d = docType.cast(document)
                    // Both getters run before any entry is added, so a failing document leaves no
                    // partial entries. It is skipped for this index only, and the other builders
                    // still get it.
                    val keys = def.keyGetter(d)
                    val valueId = def.valueIdGetter(id, d)
                    keys.forEach { key ->
                        entries.getOrPut(key) { ArrayList<UUID>(1) }.add(valueId)
                    }
                } catch (e: Exception) {
                    // the build must complete despite a single failing document.
                    log.error("Building index ${def.name}: skipping document $id, whose keys fail", e)
                }
            }

            /**
             * Writes the collected entries into the index and forgets them.
             */
            public fun write() {
                for ((key, ids) in entries) {
                    // Several documents can map to the same value ID under one key; distinct keeps
                    // the first occurrence. Example: two documents whose valueIdGetter both yields
                    // P under key x collect [P, P], and [P] is stored.
                    val array = ids.distinct().toTypedArray()
                    // Any existing array for the key is overwritten. The store was cleared before
                    // the build, so nothing from the current content is lost.
                    indexStore.put(key, array)
                }
                // Releases the in-memory entries once they are written.
                entries.clear()
            }
        }
    }
}
