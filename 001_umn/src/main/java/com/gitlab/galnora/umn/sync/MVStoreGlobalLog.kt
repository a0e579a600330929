/*
 * Persists each user's log as an MVStore map keyed by Long index, beside a users map of password
 * hashes. Starting a client checks that the user exists, gives it the log map and a committed-end
 * counter shared per user, and queues it. fireNewItemNotification tells each queued client of that
 * user to read new records. Deleting a user closes its clients before removing its log map.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.closeQuietly
import org.h2.mvstore.MVMap
import org.h2.mvstore.MVStore
import org.slf4j.LoggerFactory
import java.io.Closeable
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Implements Global Log on top of [MVStore]. Each user has its own log map; when a new log record is added,
 * all started clients of that user are notified.
 */
class MVStoreGlobalLog(val db: MVStore): Closeable {
    /**
     * Maps username to a list of log clients.
     */
    private val startedClients = ConcurrentHashMap<String, BlockingQueue<MVStoreGlobalLogClient>>()
    /**
     * One counter per username, shared by all clients of that user.
     */
    private val committedEnds = ConcurrentHashMap<String, AtomicLong>()
    private val closed = AtomicBoolean(false)

    /**
     * Creates a new client to this global log using given username and password.
     */
    fun newClient(username: String, password: String): GlobalLogClient = MVStoreGlobalLogClient(this, username, password)

    @Synchronized
    internal fun startClient(client: MVStoreGlobalLogClient) {
        if (users[client.username] == null) {
            throw InvalidUsernamePasswordException("No such user: ${client.username}")
        }
        client.log = getLogMap(client.username)
        client.committedEnd = committedEnds.computeIfAbsent(client.username) {
            // With last key 41 the counter starts at 42; an empty map gives a null lastKey, so the
            // counter starts at 0.
            AtomicLong((client.log.lastKey() ?: -1L) + 1)
        }
        val list = startedClients.getOrPut(client.username) { LinkedBlockingQueue() }
        list.add(client)
    }

    internal fun close(client: MVStoreGlobalLogClient) {
        startedClients[client.username]?.remove(client)
    }

    internal fun fireNewItemNotification(username: String) {
        startedClients[username]?.forEach {
            try {
                it.onNewItems()
            } catch (e: Exception) {
                log.warn("$username: failed to announce new records to a client", e)
            }
        }
    }

    fun createOrUpdateUser(username: String, password: String) {
        users[username] = PasswordHash.createHash(password)
        db.commit()
    }

    fun listUsers(): List<String> = users.keyList().filterNotNull()

    @Synchronized
    fun deleteUser(username: String) {
        users.remove(username)
        // Removing the queue first means later notifications for this username find no clients to
        // reach.
        startedClients.remove(username)?.forEach { it.closeAsDeleted() }
        committedEnds.remove(username)
        db.removeMap(getLogMap(username))
        db.commit()
    }

    /**
     * A log map's name is the username followed by a fixed suffix.
     */
    fun getLogMap(username: String) = openMap<Long, ByteArray>("${username}__log")

    internal val users: MVMap<String, String> get() = openMap("users")

    @Synchronized
    private fun <K, V> openMap(name: String): MVMap<K, V> = db.openMap(name)

    fun deleteAllUsers() {
        listUsers().forEach { deleteUser(it) }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            // Every queued client of every user is closed before the registry is cleared and the
            // store itself closes; only the first close does this.
            startedClients.values.flatten().forEach { it.closeQuietly() }
            startedClients.clear()
            db.close()
        }
    }

    /**
     * Sizes come from sizeAsLong, so a map larger than Int range is still counted exactly.
     */
    fun getLogSizes(): Map<String, Long> = listUsers().associate { user -> user to getLogMap(user).sizeAsLong() }
    fun getActiveClientCount(): Int = startedClients.values.sumOf { it.size }

    private companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(MVStoreGlobalLog::class.java)
    }
}

/**
 * Stores a value at the first free key after the map's last key.
 */
fun <V> MVMap<Long, V>.append(value: V): Long {
    var last = lastKey() ?: -1L
    while (true) {
        last++
        if (putIfAbsent(last, value) == null) return last
    }
}
