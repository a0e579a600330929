/*
 * Keeps items in a UtilityMap under consecutive Long keys and moves three cursors over them under
 * one lock: the next key to add, the next key to poll and the oldest key not yet acked. Items are
 * appended at the add cursor, handed out at the poll cursor, and cleared by storing null at the
 * ack cursor. rewindPoll moves the poll cursor back to the ack cursor. The cursors are rebuilt
 * from the map's stored keys when the buffer is built, so a buffer over an existing map carries on
 * from its contents.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.UtilityMap

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

/**
 * A FIFO buffer which only removes items after they're acknowledged.
 *
 * This buffer is a bit counter-intuitive with its [rewindPoll] behavior. The non-naive (hence counter-intuitive)
 * implementation has been chosen because there's a snag: we want to pop from the head, so that
 * clients process items in FIFO way; on the other hand we don't want to remove items from the
 * head before they're acknowledged, because that could result in losing items when the app crashes.
 */
class AckFIFOBuffer<T>(private val log: UtilityMap<Long, T>) {
    /**
     * Example: with stored keys 3 to 7, resetStatus sets add to 8 and both poll and ack to 3. With
     * an empty map, all three become 0.
     */
    private var idToAddTo: Long = -1L
    private var idOfItemToPoll: Long = -1L
    private var idOfItemToAck: Long = -1L
    private val lock = ReentrantLock()

    init {
        resetStatus()
    }

    /**
     * Appends [item] to the buffer.
     */
    fun append(item: T) {
        lock.withLock {
            log.put(idToAddTo++, item)
        }
    }

    /**
     * Marks the oldest non-acked item as acked. This needs to be called
     * by the Sync code when the synced item was verified to be successfully stored on remote.
     */
    fun ackLowest() {
        lock.withLock {
            // Only polled items are acked, so the poll cursor never points at a cleared key.
            if (idOfItemToAck < idOfItemToPoll) {
                log.put(idOfItemToAck++, null)
            }
        }
    }

    /**
     * Polls an item for sending on a remote. Once the item is successfully handed over to the remote,
     * call [ackLowest] to make sure that it won't be sent again.
     */
    fun poll(): T? {
        lock.withLock {
            // Returns null once every appended item has been polled, even if none of them has been
            // acked yet.
            if (idOfItemToPoll >= idToAddTo) return null
            return log.find(idOfItemToPoll++)!!
        }
    }

    /**
     * Rewinds the poll index back to the oldest non-acked item, so that all items which
     * haven't been acked yet can be polled once again.
     */
    fun rewindPoll() {
        lock.withLock {
            idOfItemToPoll = idOfItemToAck
        }
    }

    /**
     * Removes all items from the buffer.
     */
    fun clear() {
        lock.withLock {
            // The map is cleared before resetStatus, so the cursors restart from the empty-map
            // values.
            log.clear()
            resetStatus()
        }
    }

    private fun resetStatus() {
        idToAddTo = (log.largestKey ?: -1L) + 1L
        idOfItemToPoll = log.smallestKey ?: 0L
        idOfItemToAck = idOfItemToPoll
    }
}
