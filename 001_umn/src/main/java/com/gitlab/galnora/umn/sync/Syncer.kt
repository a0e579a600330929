/*
 * Keeps a local UMN in sync with a remote global log. Application writes go through syncingUMN
 * into announcingUMN, which records them in mutationLog. A background SyncLoop thread keeps
 * connecting through clientProvider: it pushes mutationLog's fifolog, pulls remote records into
 * underlyingUMN while advancing logPointer, and waits a backoff delay after each failure. start,
 * stop, setStatusListener and every status change run as tasks on the single-threaded eventLoop,
 * so loop and statusListener are only touched there, while status is volatile so any thread can
 * read it. close() queues stop and then shuts the executor down, and awaitClose() waits for that
 * to finish.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.AnnouncingUMN
import com.gitlab.galnora.umn.core.DocumentSerializer
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.UtilityMap
import com.gitlab.galnora.umn.core.closeQuietly
import java.io.Closeable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

/**
 * Handles syncing with a remote log. Sits between the application and the raw UMN, listening
 * on every mutation in order to log it via an [AnnouncingUMN].
 *
 * The application should use the [SyncingUMN] provided by [syncingUMN].
 *
 * Uses a [GlobalLogClient] to connect to the global log.
 */
class Syncer(
        /**
         * The underlying UMN.
         */
        private val underlyingUMN: UMN,
        serializer: DocumentSerializer,
        /**
         * Provides new connections to the global log.
         */
        private val clientProvider: () -> GlobalLogClient,
        forceRestartSync: Boolean,
        /**
         * Reconnection backoff: how long to sleep after each failed connection attempt.
         */
        private val backoff: Backoff = Backoff()
) : Closeable {
    /**
     * Stores current position inside the global log.
     */
    private val logPointer: UtilityMap<Boolean, Long> = underlyingUMN.openUtilityMap("CURRENT_LOG_PTR")
    /**
     * Stores outgoing log records here.
     */
    private val mutationLog: MutationLog = MutationLog(underlyingUMN, "OUTGOING_BUFFER", serializer, forceRestartSync) {
        // clear sync state and restart it
        logPointer.put(false, null)
    }
    /**
     * Ensures that all public interface calls are never blocking. I.e. every event is handled in this executor -
     * including [stop], [start] and [setStatusListener].
     */
    private val eventLoop: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The running sync loop, if started; only changed from within the single event-queue thread.
     */
    private var loop: SyncLoop? = null
    /**
     * Notifies the [mutationLog] on all events submitted to the UMN directly from the application.
     * Note that updates to the [underlyingUMN] performed by the [Syncer] will not trigger an event in the
     * [mutationLog].
     */
    private val announcingUMN: AnnouncingUMN = AnnouncingUMN(underlyingUMN, mutationLog)
    /**
     * Applications must write through this wrapper so that their mutations reach mutationLog.
     * Closing it also closes this Syncer.
     */
    val syncingUMN: SyncingUMN = SyncingUMN(announcingUMN, this)

    /**
     * The current sync status. Updated from the single-threaded event loop, readable from anywhere.
     */
    @Volatile
    var status: SyncerStatus = SyncerStatus.Stopped
        private set

    /**
     * The presentation-layer hook; only touched from the single-threaded event loop.
     */
    private var statusListener: SyncerStatusListener? = null

    /**
     * Starts syncing with the global log. The events are handled in the event loop and
     * indefinitely in the background. Does nothing if the syncing is already running.
     *
     * If never started, only [close] in the end. I.e. you can start gathering events into [mutationLog] first,
     * and sync when it's the right time to do so.
     */
    fun start(): Unit = event {
        // Calling start twice does nothing. After stop has reset loop to null, start builds a
        // fresh SyncLoop, and its thread begins at construction.
        if (loop == null) {
            loop = SyncLoop()
        }
    }

    /**
     * Registers [listener] to be notified of [status] changes, replacing any previous listener.
     * The current [status] is delivered to the listener right away. Pass null to unregister.
     */
    fun setStatusListener(listener: SyncerStatusListener?): Unit = event {
        statusListener = listener
        // The listener gets the current status at once, on the event-loop thread like every later
        // notification.
        listener?.onStatusChanged(status)
    }

    /**
     * Publishes [status] to the presentation layer. Must only be called from the event loop thread.
     */
    private fun publish(status: SyncerStatus) {
        // Writes the volatile field first so that readers on other threads see the same value the
        // listener gets.
        this.status = status
        statusListener?.onStatusChanged(status)
    }

    /**
     * Runs [block] in the single-threaded event loop, isolating failures. The event is dropped on
     * the floor if the loop has been shut down, unless [forceRun] is true (used by [stop], which runs
     * during [close]).
     */
    private fun event(forceRun: Boolean = false, block: () -> Unit) {
        // submit throws RejectedExecutionException once the executor has been shut down, which is
        // why post and close catch it.
        eventLoop.submit {
            try {
                // Tasks already queued still run after shutdown(). This check drops them, but the
                // stop that close() queues still runs because it passes forceRun.
                if (forceRun || !eventLoop.isShutdown) {
                    block()
                }
            } catch (t: Throwable) {
                // Catching here keeps one failing task from reaching the executor, so later events
                // still run.
                log.error("Syncer failed", t)
            }
        }
    }

    /**
     * Stops syncing with the global log.
     */
    fun stop(): Unit = event(forceRun = true) {
        // This blocks the event thread until the loop thread has joined. Statuses the loop posts
        // in the meantime queue behind this task and then find loop null, so they are dropped.
        loop?.closeQuietly()
        loop = null
        publish(SyncerStatus.Stopped)
    }

    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(Syncer::class.java)
    }

    /**
     * Concurrency contract: [SyncLoop.close] may be called at any time, from any thread. [SyncLoop.close] executes
     * under the instance monitor, and every state swap inside the loop (installing a fresh connection,
     * tearing it down) also runs under the same monitor - closing a connection at any time therefore just
     * aborts the operation currently running against it, and old connections are
     * never mistaken for new ones. Because all closing happens under the monitor, once closed, no connection
     * will ever be swapped in, and the loop thread is gone when [SyncLoop.close] returns.
     */
    private inner class SyncLoop: Closeable {
        /**
         * The latch is both the closed flag and the interruptible sleep between attempts:
         * countDown wakes await in run() at once.
         */
        private val closed = CountDownLatch(1)
        private val isClosed: Boolean get() = closed.count == 0L
        /**
         * The current connection, close()d under the monitor when the loop ends.
         */
        private var connection: List<Closeable> = emptyList()
        /**
         * The number of consecutive connection attempts which failed.
         */
        private var failures = 0
        /**
         * The number of consecutive iterations which failed on a log record that couldn't be applied.
         */
        private var stalls = 0

        /**
         * Declared after the other fields so that they are initialised before run() starts on the
         * new thread.
         */
        private val thread: Thread = thread(isDaemon = true, name = "UMN Sync") { run() }

        private fun run() {
            while (!isClosed) {
                var cause: Throwable? = null
                var stalled = false
                try {
                    connectAndPush()
                    if (!isClosed) {
                        log.info("Lost the connection to the global log, reconnecting")
                    }
                } catch (e: InvalidUsernamePasswordException) {
                    log.error("Invalid username or password, syncing stops", e)
                    // After returning, the thread has ended but loop stays non-null, so start()
                    // does nothing until stop() is called.
                    post(SyncerStatus.Failed(e))
                    return
                } catch (e: LogRecordNotAppliedException) {
                    cause = e
                    // A stall gets its own counter so the backoff grows even when every connection
                    // succeeds.
                    stalled = true
                    if (!isClosed) {
                        log.error("Syncing stalls on a record it can't apply, retrying it", e)
                    }
                } catch (t: Throwable) {
                    cause = t
                    if (!isClosed) {
                        log.warn("Failed to sync with the global log, reconnecting", t)
                    }
                }
                // Example: on the first stall, failures was reset to 0 on connect and becomes 1,
                // and stalls becomes 1, so the delay uses 1. On a second consecutive stall, stalls
                // is 2 while failures is again 1, so the delay uses 2.
                stalls = if (stalled) stalls + 1 else 0
                failures++
                val delayMillis = backoff.delayMillis(maxOf(failures, stalls))
                post(SyncerStatus.Offline(cause, delayMillis))
                // This returns early once close() counts the latch down, and the while condition
                // then ends the loop.
                closed.await(delayMillis, TimeUnit.MILLISECONDS)
            }
        }

        /**
         * Publishes a status change from the loop thread. Only publishes while the loop is still current,
         * i.e. not after [Syncer.stop] or a newer loop was started.
         */
        private fun post(status: SyncerStatus) {
            // post never waits for the event to run, so close() can join this thread from the
            // event loop without deadlock.
            try {
                event {
                    // loop is read on the event thread, where only start and stop change it, so a
                    // stopped or replaced loop never overwrites a newer status.
                    if (loop == this) {
                        publish(status)
                    }
                }
            } catch (e: RejectedExecutionException) {
                // the syncer was closed, dropping the status update
            }
        }

        private fun connectAndPush() {
            post(SyncerStatus.Connecting)
            val client = clientProvider()
            val pusher: GlobalLogPusher
            val puller: GlobalLogPuller
            // close() counts down under the same monitor. Either it sees the connection list
            // installed here and closes it, or this block sees isClosed and drops the client.
            synchronized(this) {
                // close() might have happened before we could take the lock; the client is not
                // started yet, so just close it
                if (isClosed) {
                    client.closeQuietly()
                    // The client is returned without being started. run() then reaches the
                    // already-released latch and exits.
                    return
                }
                puller = GlobalLogPuller(underlyingUMN, client, mutationLog.serializer, underlyingUMN.typeToClassResolver, logPointer)
                pusher = GlobalLogPusher(client, mutationLog.fifolog)
                // closeConnection closes these in list order: pusher, then puller, then client.
                connection = listOf(pusher, puller, client)
            }
            // failures are reset once the client starts successfully
            try {
                client.start()
                // failures is reset only after start succeeds, so repeated connect errors keep
                // raising the backoff count.
                failures = 0
                post(SyncerStatus.Connected)
                // Push on this thread; save the puller state whenever due, and stop pushing
                // as soon as the puller fails
                pusher.push {
                    puller.saveIfDue()
                    puller.failure == null
                }
                // Rethrowing the puller's failure lets run() handle it by its type, like any error
                // thrown by push.
                puller.failure?.let { throw it }
            } finally {
                // This runs on every exit, and emptying the list means a concurrent close() finds
                // nothing left to close twice.
                closeConnection()
            }
        }

        private fun closeConnection() = synchronized(this) {
            connection.forEach { it.closeQuietly() }
            connection = emptyList()
        }

        /**
         * Closes the loop and the connection inside. Can be called from any thread, at any time.
         */
        override fun close() {
            synchronized(this) {
                closed.countDown()
                closeConnection()
            }
            // The join happens after leaving the monitor, because the loop thread's finally needs
            // that monitor in closeConnection.
            thread.join()
        }
    }

    /**
     * Stops syncing and shuts down the event loop.
     */
    override fun close() {
        try {
            // When close() is called a second time, submit is rejected here because the executor
            // has already been shut down.
            stop()
        } catch (e: RejectedExecutionException) {
            // the event loop has already been shut down
        }
        // shutdown() does not cancel the queued stop, which still runs and ends the loop thread.
        eventLoop.shutdown()
    }

    /**
     * Waits up to one second for the [eventLoop] to terminate.
     */
    fun awaitClose() {
        // This returns when the executor has finished its queued tasks, including the final stop,
        // or after one second, whichever comes first.
        eventLoop.awaitTermination(1, TimeUnit.SECONDS)
    }
}
