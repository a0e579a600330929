package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.UtilityMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A simple thread-safe FIFO buffer.
 */
public class FIFOBuffer<T: Any>(private val log: UtilityMap<Long, T?>) {
    /**
     * Appends take only writeLock and poll/peek only readLock, so an append never waits for a
     * reader.
     */
    private val readLock: ReentrantLock = ReentrantLock()
    private val writeLock: ReentrantLock = ReentrantLock()

    /**
     * Appends [item] to the end of this buffer.
     */
    public fun append(item: T) {
        writeLock.withLock {
            // Each key is one above the largest key present, starting at 1 when empty, so the
            // smallest key holds the oldest item.
            val id: Long = log.largestKey ?: 0
            log.put(id + 1, item)
        }
    }

    /**
     * Returns and removes the head of this buffer, or returns `null` if the buffer is empty.
     */
    public fun poll(): T? {
        readLock.withLock {
            val key: Long = log.smallestKey ?: return null
            val result: T? = log.find(key)
            // clear the head entry
            log.put(key, null)
            return result
        }
    }

    /**
     * Returns, but do not remove, the head of this buffer, or returns `null` if the buffer is empty.
     */
    public fun peek(): T? {
        readLock.withLock {
            val key: Long = log.smallestKey ?: return null
            return log.find(key)
        }
    }
}
