/*
 * Holds small shared helpers. putOrRemove treats a null value as removal, and closeQuietly logs
 * close failures through SLF4J instead of throwing. tryInit hands back a freshly built resource or
 * closes it when setup fails. serializeData collects DataOutputStream writes into a byte array.
 * The two updateIfPresent overloads copy the compute-if-present contract for an MVStore MVMap and
 * a ConcurrentHashMap, using a conditional replace or remove retry loop run under the map's own
 * monitor.
 */
@file:JvmName("UtilsKt")

package com.gitlab.galnora.umn.core

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap

import org.h2.mvstore.MVMap
import org.slf4j.LoggerFactory

/**
 * Puts given [value] to this map for key [key], or removes the element at the specified key if
 * [value] is `null`.
 */
public fun <K, V> MutableMap<K, V>.putOrRemove(key: K, value: V?) {
    // A null value removes the key, so this helper never stores null and works with maps that
    // reject null values.
    if (value == null) {
        remove(key)
    } else {
        put(key, value)
    }
}

/**
 * Closes this resource, suppressing and logging possible exceptions thrown by [Closeable.close].
 */
fun Closeable.closeQuietly() {
    try {
        close()
    } catch (t: Exception) {
        // Only Exception is caught, so Errors still propagate. The logger is named after the
        // resource's runtime class.
        LoggerFactory.getLogger(this::class.java).warn("Failed to close $this", t)
    }
}

/**
 * A helper to either return the object successfully created by the UMN implementation, or to quietly close it on
 * exceptions. If a UMN implementation needs to throw on exception, it can call let's say
 * `MVUMN().tryInit { /*stuff*/ }` - in any place. The exception will be propagated to the caller while the
 * just-created UMN will be closed and released.
 */
fun <T: Closeable> T.tryInit(block: () -> Unit): T {
    try {
        // If the block succeeds, the receiver is returned unchanged, so a call to this can be
        // chained onto a constructor.
        block()
        return this
    } catch (t: Throwable) {
        // Throwable is caught so that setup errors also close the resource, and the original
        // throwable is always rethrown.
        try {
            close()
        } catch (ex: Throwable) {
            // A failure in close is attached as suppressed, so the setup error stays the one the
            // caller sees.
            t.addSuppressed(ex)
        }
        throw t
    }
}

/**
 * Prepares a [DataOutputStream] and passes it to the given [block]; when the [block] completes,
 * the output data is converted to a regular [ByteArray] and returned.
 */
internal fun serializeData(block: (DataOutputStream)->Unit): ByteArray {
    val stream = ByteArrayOutputStream()
    block(DataOutputStream(stream))
    // The bytes are taken after the block returns, so the block must finish all its writes before
    // it returns.
    return stream.toByteArray()
}

/**
 * If the value for the specified key is present, attempts to compute a new mapping
 * given the key and its current value, and stores it into this map.
 *
 * If the remapping function returns `null`, the mapping is removed.
 *
 * @param key key whose value is to be updated
 * @param remappingFunction the function to compute a value
 * @return the new value associated with the specified key, or null if there is none
 */
fun <K, V> MVMap<K, V>.updateIfPresent(key: K, remappingFunction: (K, V) -> V?): V? { // see Java's ConcurrentHashMap.computeIfPresent()
    // Locking the map only serialises callers that lock the same map. Writers that skip the lock
    // are handled by the conditional replace and remove calls. If either fails because the value
    // changed, the value is read again and the function is called again. Example: if key holds 5
    // and the function returns 6, replace(key, 5, 6) succeeds and 6 is returned; if the function
    // returns null, remove(key, 5) drops the entry and null is returned.
    synchronized (this) {
        var oldValue = get(key)
        // If the key is absent, the function is never called and null is returned.
        while (oldValue != null) {
            val newValue: V? = remappingFunction(key, oldValue)
            if (newValue != null) {
                if (replace(key, oldValue, newValue)) {
                    return newValue
                }
            } else {
                if (remove(key, oldValue)) {
                    return null
                }
            }
            oldValue = get(key)
        }
        return null
    }
}

/**
 * If the value for the specified key is present, attempts to compute a new mapping
 * given the key and its current value, and stores it into this map.
 *
 * If the remapping function returns `null`, the mapping is removed.
 *
 * @param key key whose value is to be updated
 * @param remappingFunction the function to compute a value
 * @return the new value associated with the specified key, or null if there is none
 */
fun <K, V> ConcurrentHashMap<K, V>.updateIfPresent(key: K, remappingFunction: (K, V) -> V?): V? { // see Java's ConcurrentHashMap.computeIfPresent()
    // This follows the same retry loop as the MVMap overload: synchronizing on the map excludes
    // other callers of this helper, and replace or remove with the old value detects writers that
    // changed the value in between.
    synchronized (this) {
        var oldValue = get(key)
        while (oldValue != null) {
            val newValue: V? = remappingFunction(key, oldValue)
            if (newValue != null) {
                if (replace(key, oldValue, newValue)) {
                    return newValue
                }
            } else {
                if (remove(key, oldValue)) {
                    return null
                }
            }
            oldValue = get(key)
        }
        return null
    }
}
