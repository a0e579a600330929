package com.gitlab.galnora.umn.core

import kotlin.ranges.ClosedRange

/**
 * Selects the keys of a utility map to process.
 */
sealed class For<K: Comparable<K>> {
    abstract fun isEmpty(): Boolean

    /**
     * Fetches the values for given range of keys. The keys are processed and returned in this order. If a key doesn't exist, it is
     * ignored and doesn't have to be returned. The keys are processed in the sorting order, it is guaranteed that
     * the keys will be returned in the sorted order.
     */
    data class KeyRange<K: Comparable<K>>(val range: ClosedRange<K>): For<K>() {
        /**
         * A range whose start exceeds its end selects no keys.
         */
        override fun isEmpty(): Boolean = range.isEmpty()
    }

    /**
     * Fetches the values of given keys. If a key doesn't exist, it is ignored. Useful for fetching multiple values
     * given the input keys as multiple random-access queries.
     */
    data class KeySet<K: Comparable<K>>(val set: Set<K>): For<K>() {
        /**
         * Duplicate arguments collapse into one key.
         */
        constructor(vararg set: K) : this(set.toSet())
        override fun isEmpty(): Boolean = set.isEmpty()
    }

    /**
     * Fetches the value of given key. If a key doesn't exist, null is returned.
     */
    data class Key<K: Comparable<K>>(val key: K): For<K>() {
        /**
         * A single key always selects something, even if it turns out not to exist.
         */
        override fun isEmpty(): Boolean = false
    }

    /**
     * Fetches all values. The keys are processed in the sorting order, it is guaranteed that
     * the keys will be returned in the sorted order.
     */
    class All<K: Comparable<K>>: For<K>() {
        /**
         * All is never empty, even when the map itself holds no keys.
         */
        override fun isEmpty(): Boolean = false
    }

    companion object {
        /**
         * Returns a fresh instance; All has no equals, so two instances never compare equal.
         */
        fun <K: Comparable<K>> all(): For<K> = All()
    }
}
