/*
 * Gives one user a connection to a shared append-only log held in an H2 MVStore map. Callbacks and
 * the rewind position must be set before start. Start checks the password against the owner's user
 * table, registers with the owner, then replays the log. addAsync appends and commits a record,
 * raises committedEnd and notifies the owner. onNewItems delivers records in key order below
 * committedEnd and advances currentLogPointer. Close is one-shot and deregisters the client from
 * the owner.
 */
package com.gitlab.galnora.umn.sync

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

import org.h2.mvstore.MVMap
import org.slf4j.LoggerFactory

class MVStoreGlobalLogClient internal constructor(
    val owner: MVStoreGlobalLog, val username: String, private val password: String
) : GlobalLogClient {
    /**
     * One-way flag: once set it is never cleared, so a closed client cannot be started again.
     */
    private val closed = AtomicBoolean()
    private val started = AtomicBoolean()
    internal var addCallback: () -> Unit = {}
    internal var receiveCallback: (ByteArray?) -> Unit = {}
    private var userDeletedCallback: () -> Unit = {}
    /**
     * Key of the next record to deliver. It starts at the rewind value and only onNewItems
     * advances it.
     */
    private var currentLogPointer: Long = 0
    internal lateinit var log: MVMap<Long, ByteArray>
    /**
     * Exclusive bound on delivered keys: onNewItems stops at the first key at or above it.
     */
    internal lateinit var committedEnd: AtomicLong

    override val isStarted: Boolean
        get() = started.get() && !closed.get()

    private fun checkNotClosed() {
        if (closed.get()) throw IllegalStateException("Already closed")
    }

    private fun checkNotStarted() {
        check(!started.get()) { "Already started" }
    }

    override fun start() {
        checkNotClosed()
        // compareAndSet lets exactly one concurrent caller pass; the closed check runs first so a
        // closed client reports that instead.
        check(started.compareAndSet(false, true)) { "Already started" }
        // check password
        val passwordHash = owner.users[username]
            ?: throw InvalidUsernamePasswordException("No such user: $username")
        if (!PasswordHash.validatePassword(password, passwordHash)) {
            throw InvalidUsernamePasswordException("Invalid password for $username")
        }
        // fire the initialization
        owner.startClient(this)
        onNewItems()
    }

    override fun setAddCallback(callback: () -> Unit) {
        checkNotStarted()
        addCallback = callback
    }

    override fun setReceiverCallback(rewind: Long, callback: (ByteArray?) -> Unit) {
        // A rewind of 0 replays the log from its first key.
        require(rewind >= 0) { "Parameter rewind: invalid value $rewind - must be 0 or greater" }
        checkNotStarted()
        currentLogPointer = rewind
        receiveCallback = callback
    }

    /**
     * Invoked when the user is deleted. This is invoked after the client is closed.
     */
    fun setUserDeletedCallback(callback: () -> Unit) {
        checkNotStarted()
        userDeletedCallback = callback
    }

    internal fun closeAsDeleted() {
        // Closing first means the callback runs against an already closed client; its exceptions
        // are logged, not propagated.
        close()
        try {
            userDeletedCallback()
        } catch (e: Exception) {
            logger.warn("$username: the user-deleted callback failed", e)
        }
    }

    override fun addAsync(record: ByteArray) {
        check(started.get()) { "Not yet started" }
        checkNotClosed()
        val key = log.append(record)
        owner.db.commit()
        // max keeps the bound from moving backward: if committedEnd is 8 and a slower append with
        // key 5 finishes afterwards, max(8, 6) leaves it at 8.
        committedEnd.accumulateAndGet(key + 1) { a, b -> max(a, b) }
        addCallback()
        owner.fireNewItemNotification(username)
    }

    override fun close() {
        // Only the first close deregisters; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            owner.close(this)
        }
    }

    @Synchronized internal fun onNewItems() {
        // The bound is read once, so records committed during delivery wait for the next call.
        val end = committedEnd.get()
        log.keyIterator(currentLogPointer).forEach { key ->
            if (closed.get() || key >= end) return
            val record = log[key]
            if (record == null) {
                // A missing record is tolerated only after close; otherwise it raises an error.
                if (closed.get()) return
                error("$username: no log record at $key")
            }
            receiveCallback(record)
            // For example, with pointer 3 and end 6, keys 3, 4 and 5 are delivered and the pointer
            // becomes 6.
            currentLogPointer = key + 1
        }
    }

    private companion object {
        @JvmStatic
        private val logger = LoggerFactory.getLogger(MVStoreGlobalLogClient::class.java)
    }
}
