/*
 * An index key made of several components, compared component by component. A key flagged as a
 * range bound sorts after every key that starts with its components, so it only delimits ranges
 * and is never stored.
 */
package com.gitlab.galnora.umn.core

import java.io.Serializable

/**
 * An index key of several [components]. `CompositeKey(a)..CompositeKey.bound(a)` covers all keys
 * beginning with `a`.
 * @property isRangeBound true if this key only delimits a range; [MvstoreUtilityMap.put] refuses it.
 */
class CompositeKey private constructor(
    private val components: List<Comparable<*>>,
    val isRangeBound: Boolean
) : Comparable<CompositeKey>, Serializable {
    /**
     * Creates a key of given [components], compared in this order.
     */
    constructor(vararg components: Comparable<*>) : this(components.toList(), false)

    @Suppress("UNCHECKED_CAST")
    override fun compareTo(other: CompositeKey): Int {
        for (i in 0 until minOf(components.size, other.components.size)) {
            val c = (components[i] as Comparable<Any>).compareTo(other.components[i])
            if (c != 0) return c
        }
        // One key starts with all components of the other: a bound sorts after the keys it starts.
        return when {
            isRangeBound && other.isRangeBound -> other.components.size.compareTo(components.size)
            isRangeBound -> 1
            other.isRangeBound -> -1
            else -> components.size.compareTo(other.components.size)
        }
    }

    override fun equals(other: Any?): Boolean =
        other is CompositeKey && components == other.components && isRangeBound == other.isRangeBound

    override fun hashCode(): Int = components.hashCode() * 31 + isRangeBound.hashCode()

    override fun toString(): String = "CompositeKey($components${if (isRangeBound) ", bound" else ""})"

    companion object {
        /**
         * Returns a range bound which sorts after every key starting with given [components].
         */
        fun bound(vararg components: Comparable<*>): CompositeKey = CompositeKey(components.toList(), true)
    }
}
