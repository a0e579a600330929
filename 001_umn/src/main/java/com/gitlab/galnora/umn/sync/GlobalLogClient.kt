package com.gitlab.galnora.umn.sync

import java.io.Closeable

/**
 * A connection to the global log: pushes log records into it and receives every record stored in it.
 * Set the callbacks before calling [start].
 */
interface GlobalLogClient : Closeable {
    /**
     * True if the client has been started and is not yet closed.
     */
    val isStarted: Boolean

    /**
     * Connects to the global log and starts delivering records to the receiver callback.
     * @throws InvalidUsernamePasswordException if the global log refuses the credentials.
     */
    fun start()

    /**
     * Sets the [callback] which is called every time the global log confirms a record passed to [addAsync].
     */
    fun setAddCallback(callback: () -> Unit)

    /**
     * Sets the [callback] which receives every record of the global log, starting at index [rewind]. A record
     * may come as null; it still takes its place in the log.
     */
    fun setReceiverCallback(rewind: Long, callback: (ByteArray?) -> Unit)

    /**
     * Adds given [record] to the global log; the add callback is called once it is stored.
     */
    fun addAsync(record: ByteArray)
}
