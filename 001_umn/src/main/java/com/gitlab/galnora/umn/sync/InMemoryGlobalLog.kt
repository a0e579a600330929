/*
 * Keeps byte-array records in an in-memory list and delivers each added record to every started
 * client. Replay on start and each add share one lock, so a starting client neither misses nor
 * repeats a record.
 */
package com.gitlab.galnora.umn.sync

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Implements the global log in memory.
 * @see newClient
 */
class InMemoryGlobalLog {
    private val clients = CopyOnWriteArrayList<InMemoryGlobalLogClient>()
    internal val log = CopyOnWriteArrayList<ByteArray>()

    /**
     * Establishes a new client to the global log.
     */
    fun newClient(): GlobalLogClient = InMemoryGlobalLogClient(this)

    @Synchronized
    internal fun startClient(client: InMemoryGlobalLogClient, retrieveLogFrom: Long) {
        // A rewind index past the current list size makes subList throw.
        for (record in log.subList(retrieveLogFrom.toInt(), log.size)) {
            client.onNewItem(record)
        }
        clients.add(client)
    }

    internal fun close(client: InMemoryGlobalLogClient) {
        clients.remove(client)
    }

    @Synchronized
    internal fun add(client: InMemoryGlobalLogClient, record: ByteArray) {
        log.add(record)
        client.addCallback()
        for (receiver in clients) {
            receiver.onNewItem(record)
        }
    }
}
