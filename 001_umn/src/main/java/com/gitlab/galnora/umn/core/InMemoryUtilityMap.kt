/*
 * Backs a utility map with an unordered concurrent hash map and sorts keys on demand wherever
 * order matters: key pages, range iteration and values come out ascending, while unbounded
 * iteration does not.
 */
package com.gitlab.galnora.umn.core

import java.util.concurrent.ConcurrentHashMap
import kotlin.ranges.ClosedRange

/**
 * An in-memory implementation which does not order keys.
 * @param K the key
 * @param V the value
 */
@Deprecated("InMemoryUMN's utility map; use MvstoreUMN.inMemory(), whose utility maps order their keys.")
public class InMemoryUtilityMap<K : Comparable<K>, V> : UtilityMap<K, V> {
    override fun keyCount(): Int = map.size

    /**
     * Sorts all keys on every call, then clips the range to the last index; with 5 keys, 3..10
     * yields indices 3..4, and 7..10 yields an empty slice.
     */
    override fun keyPage(indexRange: IntRange): List<K> {
        if (indexRange.isEmpty()) return listOf()
        require(indexRange.first >= 0) { "$indexRange contains negative indices" }
        val allKeys = map.keys.toList().sorted()
        return allKeys.slice(indexRange.first..minOf(indexRange.last, allKeys.lastIndex))
    }

    override fun containsKey(key: K): Boolean = map.containsKey(key)

    private val map = ConcurrentHashMap<K, V>()

    override fun keyIterator(range: ClosedRange<K>?): Sequence<K> {
        return if (range == null) {
            map.keys.asSequence()
        } else {
            map.keys.filter { it in range }.sorted().asSequence()
        }
    }

    override fun find(key: K): V? = map[key]

    override fun put(key: K, value: V?) {
        map.putOrRemove(key, value)
    }

    override val smallestKey: K? get() = map.keys.minOrNull()
    override val largestKey: K? get() = map.keys.maxOrNull()

    override fun values(): Iterator<V> = map.entries.sortedBy { it.key }.map { it.value }.iterator()

    override fun clear() {
        map.clear()
    }

    override fun isEmpty(): Boolean = map.isEmpty()

    /**
     * A linear scan for the largest key strictly below the given one; null if there is none.
     */
    override fun lowerKey(key: K): K? = map.keys.asSequence().filter { it < key }.maxOrNull()
}
