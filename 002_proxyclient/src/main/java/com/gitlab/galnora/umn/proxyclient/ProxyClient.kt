/*
 * Connects to a proxy server over an OkHttp WebSocket, sends records to it and passes incoming
 * records and add acknowledgements to user callbacks. Credentials and the rewind value are sent as
 * headers on the shared request builder, so callbacks and rewind must be set before start builds
 * the request. start opens the socket and blocks on startFuture. The Listener completes that
 * future on the first recognised server message, and fails it on a close, a failure or an
 * unexpected message. The closed, started and failed flags gate every public call, and a closed or
 * failed instance cannot be started again.
 */
package com.gitlab.galnora.umn.proxyclient

import com.gitlab.galnora.umn.sync.GlobalLogClient
import com.gitlab.galnora.umn.sync.InvalidUsernamePasswordException
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.slf4j.LoggerFactory

/**
 * A client allowing you to connect to the Proxy Server.
 *
 * ### Setting the receiver
 *
 * To receive messages from the proxy server, you can use the [setReceiverCallback] method which sets a receiving callback. Use [start]
 * to start receiving messages from the proxy.
 *
 * ### About rewinding
 *
 * The `rewind` parameter of [setReceiverCallback] is passed to the server as the `rewind` header.
 * It must be 0 or greater; it defaults to 0.
 *
 * ### Ping
 *
 * To keep the connection alive, the client sends ping messages. The
 * [pingIntervalSeconds] parameter specifies the interval
 * at which the client sends pings. The default value is 1 minute (60 seconds).
 *
 * ### Sending messages
 *
 * You should use [addAsync] to send messages to the proxy. The [setAddCallback] callback is invoked
 * when the proxy server confirms an added message.
 *
 * This class manages one single connection to the Proxy server. Once [close]d or failed, the client
 * can not be started again; create a new one instead.
 */
class ProxyClient @JvmOverloads constructor(
    val client: OkHttpClient,
    val requestBuilder: Request.Builder,
    val username: String,
    private val password: String,
    val pingIntervalSeconds: Int = 60
) : GlobalLogClient {
    init {
        // Zero is accepted and is passed as-is to OkHttp's pingInterval, where zero turns pinging
        // off.
        require(pingIntervalSeconds >= 0) { "Parameter pingIntervalSeconds: invalid value $pingIntervalSeconds - must be 0 or greater" }
    }
    private val listener = Listener()
    /**
     * A derived client with the ping interval set, so the caller's own client keeps its settings.
     */
    internal val pingingClient: OkHttpClient = client.newBuilder().pingInterval(pingIntervalSeconds.toLong(), TimeUnit.SECONDS).build()
    private var ws: WebSocket? = null
    private val closed = AtomicBoolean()
    private val started = AtomicBoolean()
    private val failed = AtomicBoolean()
    private var addCallback: () -> Unit = {}
    private var receiveCallback: (ByteArray?)->Unit = {}
    /**
     * start blocks on this future until the connection is usable or has failed. close cancels it,
     * so a start that is still waiting is released.
     */
    private val startFuture = CompletableFutureCompat<Unit>()

    init {
        // Sets rewind to 0 by default. header replaces an earlier value, so setReceiverCallback
        // can overwrite it later.
        requestBuilder.header("username", username).header("password", password).header("rewind", "0")
    }

    /**
     * Returns true if the client has been started and is neither closed nor failed.
     */
    override val isStarted: Boolean get() = started.get() && !closed.get() && !failed.get()

    /**
     * Always sets the flag. If startFuture was already completed or cancelled, the exceptional
     * completion is ignored and only the flag changes.
     */
    private fun fail(cause: Throwable) {
        failed.set(true)
        startFuture.completeExceptionally(cause)
    }

    private fun checkNotClosed() {
        check(!closed.get()) { "Already closed" }
    }

    private fun checkNotStarted() {
        check (!started.get()) { "Already started" }
    }

    /**
     * Sets the callback which is called when a message from the Sync Server comes to this client. You have to set it
     * before calling [start].
     */
    override fun setReceiverCallback(rewind: Long, callback: (ByteArray?)->Unit) {
        require(rewind >= 0) { "Parameter rewind: invalid value $rewind - must be 0 or greater" }
        // The rewind header only takes effect if it is set before start builds the request.
        checkNotStarted()
        requestBuilder.header("rewind", rewind.toString())
        this.receiveCallback = callback
    }

    /**
     * Sets the callback which is called when you post a message to Sync Server and it confirms that it has received it.
     * This is basically a response to calling [addAsync]. You have to set it before calling [start].
     */
    override fun setAddCallback(callback: () -> Unit) {
        checkNotStarted()
        addCallback = callback
    }

    /**
     * Connects to the Sync Server and starts receiving messages from it. Use [setReceiverCallback] and [setAddCallback]
     * to set the callbacks to be called when messages from Sync Server are delivered.
     *
     * The connection to the Sync Server is established in background. This call blocks until the first message
     * arrives from the server, or until the connection fails.
     *
     * @throws InvalidUsernamePasswordException if the username/password combination is incorrect.
     * @throws IOException an I/O error occurred (connection refused or something)
     */
    override fun start() {
        checkNotClosed()
        // compareAndSet lets only one caller continue, even when several threads call start at the
        // same time.
        check(started.compareAndSet(false, true)) { "Already started" }
        val request = requestBuilder.build()
        log.debug("Connecting to ${request.url} as $username, rewind=${request.header("rewind")}")
        ws = pingingClient.newWebSocket(request, listener)
        try {
            // Waits for the Listener to complete or fail startFuture; failures arrive here wrapped
            // in ExecutionException.
            startFuture.get()
        } catch (e: ExecutionException) {
            val cause = e.cause
            if (cause is InvalidUsernamePasswordException) {
                // A new instance is thrown so its stack trace includes this call, and the
                // ExecutionException is kept as its cause.
                throw InvalidUsernamePasswordException(cause.message!!, e)
            }
            if (cause is IOException) throw cause
            // Other causes, such as the RuntimeException from an unexpected message, are thrown
            // still wrapped in the ExecutionException.
            throw e
        }
        log.info("Connected to Proxy Server at ${request.url}")
    }

    /**
     * Adds given [record] to the queue. When the Proxy Server acknowledges it, [addCallback] will be called.
     * @param record the record to be added to the queue.
     * @throws IllegalStateException if you haven't called [start] yet.
     * @throws IOException if the connection has been lost. You should [close] the
     * client afterwards.
     */
    override fun addAsync(record: ByteArray) {
        check(started.get()) { "Not yet started" }
        checkNotClosed()
        val bytes = AbstractMessage.AddAsync(record).asByteArray()
        // send returns false when the socket is closing or its outbound queue is full. That case
        // is reported as a lost connection, the same as a failed client.
        if (!failed.get() && ws!!.send(bytes.toByteString())) return
        throw IOException("Connection lost")
    }

    override fun close() {
        // Only the first call closes the socket; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            log.info("Closing connection")
            // A start still blocked on the future is released and fails with
            // CancellationException, which start does not catch.
            startFuture.cancel(false)
            // 1000 is the normal-closure status code.
            ws?.close(1000, "CLOSED BY USER")
            ws = null
        }
    }

    inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            log.debug("Connected to ${webSocket.request().url}")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // the server is expected to send binary messages only.
            log.error("Received text message $text which is unexpected, MITM?!?")
            // 1003 is the WebSocket close code for an unacceptable data type.
            webSocket.close(1003, "Encountered unexpected Text Message")
            fail(RuntimeException("1003: encountered unexpected Text Message"))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Messages still arriving after close are dropped and never reach the callbacks.
            if (closed.get()) return
            val msg = AbstractMessage.fromByteArray(bytes.toByteArray())
            log.debug("Received message $msg")
            when (msg) {
                is AbstractMessage.OnLogRecord -> {
                    // Any valid message shows the connection works, so the first one releases
                    // start. Later complete calls return false and change nothing.
                    startFuture.complete(Unit)
                    receiveCallback(msg.record)
                }
                is AbstractMessage.OnAdded -> {
                    startFuture.complete(Unit)
                    addCallback()
                }
                // Completes start without calling either callback.
                AbstractMessage.Started -> {
                    startFuture.complete(Unit)
                }
                else -> {
                    // 1002 is the WebSocket protocol-error close code.
                    webSocket.close(1002, "Unexpected message: $msg")
                    fail(RuntimeException("1002: unexpected message $msg"))
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            log.debug("Closing, code=$code reason=$reason")
            // Answers the server's close handshake with a normal closure.
            webSocket.close(1000, null)
            // A server close with this code means rejected credentials, and start turns it into
            // InvalidUsernamePasswordException. Any other close becomes an IOException, and after
            // start it makes addAsync fail.
            if (code == AbstractMessage.WS_INVALID_USERNAME_PASSWORD) {
                fail(InvalidUsernamePasswordException(reason))
            } else {
                fail(IOException("$code: $reason"))
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Failures that happen after close are not logged.
            if (!closed.get()) log.error("$username: websocket failed: $t", t)
            // Also marks the client as failed, so addAsync throws IOException from then on.
            fail(t)
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(ProxyClient::class.java)
    }
}
