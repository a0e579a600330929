/*
 * Runs ProxyClient against ProxyServerStandIn, which answers WebSocket connections on loopback and
 * does its work through an in-memory MVStoreGlobalLog that holds the one user ann. Each test gets
 * its own log, server and OkHttpClient, and close tears all of them down after the test. The tests
 * cover the client's lifecycle (callbacks before start, add, receive, close), replay from a rewind
 * position, refusal of a wrong password both directly and through a syncing UMN, and two replicas
 * converging through the server.
 */
package com.gitlab.galnora.umn.proxyclient

import com.gitlab.galnora.umn.core.JavaDocumentSerializer
import com.gitlab.galnora.umn.core.MvstoreUMN
import com.gitlab.galnora.umn.core.TypeToClassResolver
import com.gitlab.galnora.umn.stubs.ProxyServerStandIn
import com.gitlab.galnora.umn.sync.InvalidUsernamePasswordException
import com.gitlab.galnora.umn.sync.MVStoreGlobalLog
import com.gitlab.galnora.umn.sync.SyncerStatus
import com.gitlab.galnora.umn.sync.syncing
import java.io.Serializable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.reflect.KClass
import okhttp3.OkHttpClient
import okhttp3.Request
import org.h2.mvstore.MVStore
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Serializable, so that JavaDocumentSerializer can write it.
 */
data class Item(val name: String) : Serializable

/**
 * Maps every class to type 0 and every type back to Item, which is enough because Item is the only
 * document class used here.
 */
object ItemResolver : TypeToClassResolver {
    override fun toType(clazz: KClass<*>): Short = 0
    override fun toClass(type: Short): KClass<*> = Item::class
}

class ProxyClientTest {
    private val globalLog = MVStoreGlobalLog(MVStore.open(null)).apply { createOrUpdateUser("ann", "secret") }
    private val server = ProxyServerStandIn(globalLog)
    private val url = server.start()
    private val http = OkHttpClient()

    /**
     * Each call makes a new ProxyClient for ann that shares the one OkHttpClient; only the
     * password varies.
     */
    private fun client(password: String = "secret") = ProxyClient(http, Request.Builder().url(url), "ann", password)

    /**
     * Polls every 20 ms and throws "timed out" after ten seconds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @AfterEach
    fun close() {
        server.close()
        globalLog.close()
        // destroy is the proxyclient helper; the assertion shows it shuts down the OkHttpClient's
        // dispatcher executor.
        http.destroy()
        assertTrue(http.dispatcher.executorService.isShutdown)
    }

    @Test
    fun addsAndReceivesThroughTheProxyServer() {
        val received = LinkedBlockingQueue<List<Byte>>()
        // Starts with no permits; each add confirmation releases one, and tryAcquire(2, ...) waits
        // for both confirmations.
        val added = Semaphore(0)
        val writer = client()
        // addAsync before start is refused, even with valid credentials.
        assertThrows<IllegalStateException> { writer.addAsync(byteArrayOf(1)) }
        writer.setAddCallback { added.release() }
        writer.setReceiverCallback(0) { received += it!!.toList() }
        writer.start()
        assertTrue(writer.isStarted)
        // Starting a client that is already started throws.
        assertThrows<IllegalStateException> { writer.start() }
        writer.addAsync(byteArrayOf(1))
        writer.addAsync(byteArrayOf(2))
        assertTrue(added.tryAcquire(2, 10, SECONDS))
        // The writer receives its own two records back, in the order they were added.
        assertEquals(listOf<Byte>(1), received.poll(10, SECONDS))
        assertEquals(listOf<Byte>(2), received.poll(10, SECONDS))

        val reader = client()
        // Rewind 1 makes the reader replay only the record at index 1, byte 2.
        reader.setReceiverCallback(1) { received += it!!.toList() }
        reader.start()
        assertEquals(listOf<Byte>(2), received.poll(10, SECONDS))
        reader.close()
        writer.close()
        assertFalse(writer.isStarted)
        // The server closes its global log client on its side when the WebSocket closes, so the
        // test polls until the active count reaches 0 instead of checking it once.
        waitUntil { globalLog.getActiveClientCount() == 0 }
        // A closed client refuses adds, just like one that was never started.
        assertThrows<IllegalStateException> { writer.addAsync(byteArrayOf(3)) }

        val closedBeforeStart = client()
        // A client closed before it was ever started can't be started afterwards.
        closedBeforeStart.close()
        assertThrows<IllegalStateException> { closedBeforeStart.start() }
    }

    @Test
    fun wrongPasswordIsRefused() {
        // The server closes the WebSocket with its invalid username and password code, and start
        // throws InvalidUsernamePasswordException.
        assertThrows<InvalidUsernamePasswordException> { client("wrong").start() }
        val syncing = MvstoreUMN.inMemory(JavaDocumentSerializer, ItemResolver).syncing({ client("wrong") }, JavaDocumentSerializer, autoStart = true)
        waitUntil { syncing.syncer.status is SyncerStatus.Failed }
        syncing.close()
    }

    @Test
    fun replicasConvergeThroughTheProxyServer() {
        // Both replicas sync through the same server as the same user, so each one receives the
        // other's records.
        val a = MvstoreUMN.inMemory(JavaDocumentSerializer, ItemResolver).syncing({ client() }, JavaDocumentSerializer, autoStart = true)
        val b = MvstoreUMN.inMemory(JavaDocumentSerializer, ItemResolver).syncing({ client() }, JavaDocumentSerializer, autoStart = true)
        val id = a.create(Item("one"))
        waitUntil { b.find(id, Item::class) == Item("one") }
        b.update(id, Item("two"))
        waitUntil { a.find(id, Item::class) == Item("two") }
        a.delete(id)
        waitUntil { !b.exists(id) }
        a.close()
        b.close()
    }
}
