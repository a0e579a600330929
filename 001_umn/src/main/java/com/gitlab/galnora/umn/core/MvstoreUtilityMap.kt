/*
 * Wraps one named MVMap as a UtilityMap and stores it under the name prefixed with "__".
 * Index-based paging and key-range queries are answered by walking the map's key iterator from a
 * start key.
 */
package com.gitlab.galnora.umn.core

import kotlin.ranges.ClosedRange
import kotlin.ranges.IntRange
import org.h2.mvstore.MVMap
import org.h2.mvstore.MVStore
import org.h2.mvstore.type.DataType

/**
 * A UtilityMap implementation which just delegates directly to the [org.h2.mvstore.MVMap].
 */
internal class MvstoreUtilityMap<K: Comparable<K>, V>(
    store: MVStore,
    name: String,
    keyType: DataType?,
    valueType: DataType?
) : UtilityMap<K, V> {
    private val map: MVMap<K, V> = store.openMap("__$name", MVMap.Builder<K, V>().keyType(keyType).valueType(valueType))

    override fun keyCount(): Int = map.size

    override fun keyPage(indexRange: IntRange): List<K> {
        if (indexRange.isEmpty()) return listOf()
        if (indexRange.first < 0) throw IllegalArgumentException("$indexRange contains negative indices")
        val startKey: K = map.getKey(indexRange.first.toLong()) ?: return listOf()
        // getKey finds the key at position first, then count = last - first + 1 keys are taken.
        // The count is computed in Long and capped at Int.MAX_VALUE, so 0..Int.MAX_VALUE cannot
        // overflow; 5..9 takes 5 keys, and a start past the end gives an empty list.
        return map.keyIterator(startKey).asSequence().take((indexRange.last.toLong() - indexRange.first + 1).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).toList()
    }

    override fun containsKey(key: K): Boolean = map.containsKey(key)

    override fun keyIterator(range: ClosedRange<K>?): Sequence<K> = if (range == null) map.keyIterator(null).asSequence() else {
        if (range.isEmpty()) emptySequence() else {
            // Keys come in sorted order, so the walk stops at the first key past
            // range.endInclusive, since nothing after it can fall inside.
            map.keyIterator(range.start).asSequence().takeWhile { it in range }
        }
    }

    override fun find(key: K): V? = map[key]

    override fun put(key: K, value: V?) {
        // Composite keys flagged as range bounds serve only to delimit ranges and are refused as
        // stored keys.
        require(key !is CompositeKey || !key.isRangeBound) { "$key is a range bound, not a key" }
        map.putOrRemove(key, value)
    }

    override val smallestKey: K? get() = map.firstKey()

    override val largestKey: K?
        get() = map.lastKey()

    /**
     * Values are produced in key order.
     */
    override fun values(): Iterator<V?> = map.values.iterator()

    override fun clear() {
        map.clear()
    }

    override fun isEmpty(): Boolean = map.isEmpty()

    override fun lowerKey(key: K): K? = map.lowerKey(key)
}
