/*
 * A property delegate that keeps one producer result per thread behind a soft reference. The
 * result is recreated when the thread has none or the garbage collector has cleared it.
 */
package com.gitlab.galnora.umn.core

import java.lang.ref.SoftReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Caches the value produced by [producer] per thread. The cached value is only soft referenced,
 * it's JVM's discretion whether to throw the cached data away.
 */
internal class ThreadLocalCache<T>(private val producer: () -> T) : ReadOnlyProperty<Nothing?, T> {
    private val tlc = ThreadLocal<SoftReference<T>>()
    override fun getValue(thisRef: Nothing?, property: KProperty<*>): T {
        val refResult: SoftReference<T>? = tlc.get()
        var result: T? = refResult?.get()
        // Null covers a first call, a cleared reference, or a producer that returned null; in the
        // last case the producer runs again on every read.
        if (result == null) {
            result = producer()
            tlc.set(SoftReference(result))
        }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
