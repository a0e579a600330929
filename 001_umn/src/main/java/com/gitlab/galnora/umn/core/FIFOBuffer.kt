package com.gitlab.galnora.umn.core

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Exposes a log of objects. Usually used to implement a message queue.
 * This class is thread-safe.
 * @param log the Map to store the value in, usually a BTree map or similar.
 */
class FIFOBuffer<T : Any>(private val log: UtilityMap<Long, T>) {

    /**
     * Appenders and readers use separate locks, so append may run concurrently with poll or peek;
     * one lock keeps the id sequence, the other keeps two readers from taking the same entry.
     */
    private val readLock = ReentrantLock()
    private val writeLock = ReentrantLock()

    /**
     * Appends a new object to the end of the queue.
     */
    fun append(item: T) {
        writeLock.withLock {
            // Ids start at 1 on an empty log and keep ascending, so the smallest key is always the
            // oldest item, e.g. keys 3,4 give next id 5.
            val id = (log.largestKey ?: 0L) + 1L
            log.put(id, item)
        }
    }

    /**
     * Removes and returns the first ("root") element in the [log] and returns it, null if empty.
     */
    fun poll(): T? {
        readLock.withLock {
            // An empty log returns null without touching the map.
            val lowestKey: Long = log.smallestKey ?: return null
            val result = log.find(lowestKey)
            // storing null removes the entry
            log.put(lowestKey, null)
            return result
        }
    }

    /**
     * Returns the first ("root") element in the [log] and returns it, does not remove it, null if empty.
     */
    fun peek(): T? {
        readLock.withLock {
            val lowestKey: Long = log.smallestKey ?: return null
            return log.find(lowestKey)
        }
    }
}
