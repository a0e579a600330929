/*
 * A STAND-IN for the Proxy Server, which is not in this code base: just what ProxyClient expects of
 * it, on loopback. OkHttp's MockWebServer upgrades each connection to a WebSocket, and the
 * project's own MVStoreGlobalLog does the real work. The connection's username, password and
 * rewind headers open a global log client, whose records go out as OnLogRecord and whose add
 * confirmations as OnAdded; an incoming AddAsync is added to the global log.
 */
package com.gitlab.galnora.umn.stubs

import com.gitlab.galnora.umn.core.closeQuietly
import com.gitlab.galnora.umn.proxyclient.AbstractMessage
import com.gitlab.galnora.umn.proxyclient.send
import com.gitlab.galnora.umn.sync.GlobalLogClient
import com.gitlab.galnora.umn.sync.InvalidUsernamePasswordException
import com.gitlab.galnora.umn.sync.MVStoreGlobalLog
import java.io.Closeable
import java.net.InetAddress
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

/**
 * Serves the Proxy Server's WebSocket protocol on loopback over given [globalLog].
 */
class ProxyServerStandIn(private val globalLog: MVStoreGlobalLog) : Closeable {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(
                Connection(request.getHeader("username") ?: "", request.getHeader("password") ?: "",
                    request.getHeader("rewind")?.toLongOrNull() ?: 0L))
        }
    }

    /**
     * Starts serving on a free loopback port; returns the URL to connect to.
     */
    fun start(): HttpUrl {
        server.start(InetAddress.getLoopbackAddress(), 0)
        return server.url("/")
    }

    override fun close() {
        server.shutdown()
    }

    /**
     * One WebSocket connection, with the global log client it opened.
     */
    private inner class Connection(val username: String, val password: String, val rewind: Long) : WebSocketListener() {
        private var client: GlobalLogClient? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val client = globalLog.newClient(username, password)
            this.client = client
            client.setReceiverCallback(rewind) { webSocket.send(AbstractMessage.OnLogRecord(it)) }
            client.setAddCallback { webSocket.send(AbstractMessage.OnAdded) }
            try {
                client.start()
            } catch (e: InvalidUsernamePasswordException) {
                webSocket.close(AbstractMessage.WS_INVALID_USERNAME_PASSWORD, e.message)
                return
            } catch (e: Exception) {
                webSocket.close(AbstractMessage.WS_SERVER_ERROR, e.toString().take(120))
                return
            }
            webSocket.send(AbstractMessage.Started)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val message = AbstractMessage.fromByteArray(bytes.toByteArray())
            if (message is AbstractMessage.AddAsync) client?.addAsync(message.record)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            client?.closeQuietly()
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            client?.closeQuietly()
        }
    }
}
