/*
 * Sends buffered serialized records to the global log and acks them as the client confirms each
 * add. On construction, it rewinds the buffer's poll cursor, so records that were polled but never
 * acked are sent again. The push loop and the add callback share the buffer; close and the
 * callback lock the pusher, and the volatile flag lets the loop see a close.
 */
package com.gitlab.galnora.umn.sync

import java.io.Closeable

/**
 * Client side. Pushes local log records up into the global log.
 *
 * This class takes serialized records from [buffer] and pushes them to [globalLogClient].
 * Once a record is stored in the global log, [globalLogClient] invokes the callback registered via
 * [GlobalLogClient.setAddCallback]; we therefore ack the lowest item in the buffer, purging it
 * from the beginning of the buffer. See [AckFIFOBuffer] for more details.
 */
internal class GlobalLogPusher(
    private val globalLogClient: GlobalLogClient,
    private val buffer: AckFIFOBuffer<ByteArray>
) : Closeable {
    @Volatile
    private var closed: Boolean = false

    init {
        buffer.rewindPoll()
        globalLogClient.setAddCallback {
            synchronized(this@GlobalLogPusher) {
                if (!closed) {
                    // Each confirmation acks the lowest unacked record, whichever record it
                    // confirms, so this relies on confirmations arriving in send order.
                    buffer.ackLowest()
                }
            }
        }
    }

    /**
     * Repeatedly polls the [buffer] and submits to [globalLogClient].
     * Returns once [keepGoing] returns false, [GlobalLogClient.isStarted] is false or this pusher is closed.
     */
    fun push(keepGoing: () -> Boolean) {
        // All three exit conditions are checked again before every poll.
        while (!closed && globalLogClient.isStarted && keepGoing()) {
            val item = buffer.poll()
            if (item == null) {
                // the buffer is empty: either there are no more items OR all items in the buffer have been polled; await their confirmation first.
                Thread.sleep(100)
            } else {
                // addAsync does not wait; the record stays in the buffer until the add callback
                // acks it.
                globalLogClient.addAsync(item)
            }
        }
    }

    override fun close() {
        synchronized(this@GlobalLogPusher) {
            // Once the flag is set, later callbacks ack nothing and the push loop exits at its
            // next check.
            closed = true
        }
    }
}
