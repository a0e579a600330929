/*
 * Adapts one participant to InMemoryGlobalLog. Callbacks and the rewind position are configured
 * before start. Start registers with the owner, which first replays older records. addAsync
 * appends through the owner, which then invokes this client's add callback and delivers the record
 * to all started clients, this one included.
 */
package com.gitlab.galnora.umn.sync

import java.util.concurrent.atomic.AtomicBoolean

class InMemoryGlobalLogClient(val owner: InMemoryGlobalLog) : GlobalLogClient {
    private val closed = AtomicBoolean()
    private val started = AtomicBoolean()
    internal var addCallback: () -> Unit = {}
    internal var receiveCallback: (ByteArray?) -> Unit = {}
    /**
     * Index of the next record to receive: set from rewind before start and advanced once per
     * delivered record.
     */
    private var currentLogPointer: Long = 0L
    /**
     * Returns true if this client has been started and not yet closed.
     */
    override val isStarted: Boolean
        get() = started.get() && !closed.get()

    private fun checkNotClosed() {
        check(!closed.get()) { "Already closed" }
    }

    private fun checkNotStarted() {
        check(!started.get()) { "Already started" }
    }

    /**
     * Connects to the log and plays back all global log items starting from the rewind position.
     *
     * @throws IllegalStateException if closed or already started
     */
    override fun start() {
        checkNotClosed()
        // compareAndSet makes a second or concurrent start fail rather than register the client
        // twice.
        check(started.compareAndSet(false, true)) { "Already started" }
        owner.startClient(this, currentLogPointer)
    }

    /**
     * Specifies callback which is called every time this client successfully adds a new item to the global log. Once start has been already called,
     * no more callbacks can be added.
     */
    override fun setAddCallback(callback: () -> Unit) {
        checkNotStarted()
        addCallback = callback
    }

    override fun setReceiverCallback(rewind: Long, callback: (ByteArray?)->Unit) {
        require(rewind >= 0) { "Parameter rewind: invalid value ${rewind} - must be 0 or greater"}
        checkNotStarted()
        currentLogPointer = rewind
        receiveCallback = callback
    }

    /**
     * Adds given item to global log.
     * @throws IllegalStateException if not yet started or if [close] has been called.
     */
    override fun addAsync(record: ByteArray) {
        check(started.get()) { "Not yet started" }
        checkNotClosed()
        owner.add(this, record)
    }

    /**
     * Closes this object - unsubscribes this client from the Global Log. Callbacks will not be called anymore.
     */
    override fun close() {
        // Only the first close unregisters from the owner; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            owner.close(this)
        }
    }

    @Synchronized
    internal fun onNewItem(record: ByteArray) {
        receiveCallback(record)
        // Advanced after the callback, so if the callback throws, the pointer stays on that
        // record.
        currentLogPointer++
    }
}
