package com.gitlab.galnora.umn.core

/**
 * A map into which you can save anything to implement your own functionality. Underlying database
 * takes care about persistence.
 */
public interface UtilityMap<K : Comparable<K>, V> {
    /**
     * Reads the value of [key].
     * @return the value of given [key], or null if the [key] hasn't been associated with any value yet.
     */
    public fun find(key: K): V?

    /**
     * Associate [key] with given [value].
     * @param key the key
     * @param value the value.
     */
    public fun put(key: K, value: V?)

    /**
     * Returns the smallest key stored in this map, or null if the map is empty.
     */
    public val smallestKey: K?

    /**
     * Returns the largest key stored in this map, or null if the map is empty.
     */
    public val largestKey: K?

    /**
     * Retrieves a sequence over the keys fetching its data on demand.
     * @param range key restriction; only a given range of data will be returned.
     * @return a sequence over the keys, ordered from the smallest keys.
     */
    public fun keyIterator(range: ClosedRange<K>? = null): Sequence<K>

    /**
     * Checks whether this map contains a [key].
     * @return true if [find] would return a non-null object.
     */
    public fun containsKey(key: K): Boolean

    /**
     * Lists all values. There will be only non-null values provided.
     */
    public fun values(): Iterator<V?>

    /**
     * Clears the content of this map.
     */
    public fun clear()

    /**
     * True if this map is empty.
     */
    public fun isEmpty(): Boolean

    /**
     * Returns a lower key - the largest key thats smaller than [key], or null if there is no such key.
     */
    public fun lowerKey(key: K): K?

    /**
     * Returns the number of keys in this map.
     */
    public fun keyCount(): Int

    /**
     * Returns the keys kept in this [UtilityMap] at positions
     * from the [indexRange.first] (inclusive) to [indexRange.last] (inclusive).
     * Numbering starts at 0 and the smallest key always has index 0.
     */
    public fun keyPage(indexRange: IntRange): List<K>
}
