/*
 * waitUntil polls a condition every 20 ms for up to ten seconds. assertConverge uses it to check
 * that a create on one replica, an update on the other and a delete back on the first each cross
 * over. The tests run syncing UMNs and Syncers over one InMemoryGlobalLog per test instance. They
 * cover convergence, republishing a store on forced restart, the order of status changes, batch
 * commits, draining a MutationLog, backoff when the client provider fails, and a record that can't
 * be applied.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.AnnouncingUMN
import com.gitlab.galnora.umn.core.JavaDocumentSerializer
import com.gitlab.galnora.umn.core.LogRecord
import com.gitlab.galnora.umn.core.MvstoreUMN
import com.gitlab.galnora.umn.core.Note
import com.gitlab.galnora.umn.core.Person
import com.gitlab.galnora.umn.core.TestResolver
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.newUMN
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.h2.mvstore.MVStore
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Waits up to ten seconds for [condition]. */
fun waitUntil(condition: () -> Boolean) {
    // The condition is always evaluated once before the deadline is checked; once the deadline has
    // passed, check throws an IllegalStateException saying "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The person stored under [id] in [umn], or null. */
fun UMN.person(id: UUID): Person? = find(id, Person::class)

/** Checks that a create, an update and a delete on either replica reach the other one. */
fun assertConverge(a: UMN, b: UMN) {
    // The writes alternate between replicas so that each direction is checked: a to b, b to a,
    // then a to b again.
    val id = a.create(Person("Ann", 1))
    waitUntil { b.person(id) == Person("Ann", 1) }
    b.update(id, Person("Ann", 2))
    waitUntil { a.person(id) == Person("Ann", 2) }
    a.delete(id)
    waitUntil { !b.exists(id) }
}

class SyncTest {
    private val log = InMemoryGlobalLog()

    @Test
    fun replicasConverge() {
        val storeA = newUMN()
        // This document is written before any syncing starts, yet it still reaches b.
        val before = storeA.create(Person("before", 1))
        val a = storeA.syncing({ log.newClient() }, JavaDocumentSerializer, autoStart = true)
        val b = newUMN().syncing({ log.newClient() }, JavaDocumentSerializer, autoStart = true)
        waitUntil { b.person(before) == Person("before", 1) }
        assertConverge(a, b)
        val fixed = UUID.randomUUID()
        // create with an id chosen by the caller returns true when the document was stored under
        // that id.
        assertTrue(b.create(Note("fixed"), fixed))
        waitUntil { a.exists(fixed) }
        assertEquals(SyncerStatus.Connected, a.syncer.status)
        // Closing the syncing UMN stops its Syncer and also closes the store under it, so later
        // writes to storeA throw.
        a.close()
        b.close()
        assertEquals(SyncerStatus.Stopped, a.syncer.status)
        assertThrows<IllegalStateException> { storeA.create(Note("closed")) }
    }

    @Test
    fun forceRestartSyncRepublishesTheStore() {
        val storeA = newUMN()
        val a = storeA.syncing({ log.newClient() }, JavaDocumentSerializer, autoStart = true)
        val storeB = newUMN()
        val b1 = Syncer(storeB, JavaDocumentSerializer, { log.newClient() }, false)
        b1.start()
        val first = a.create(Person("first", 1))
        waitUntil { storeB.person(first) != null }
        b1.close()
        // awaitClose waits until the first Syncer has fully shut down before storeB is written
        // directly.
        b1.awaitClose()
        // written past the sync: only a forced restart publishes it
        val bypass = storeB.create(Person("bypass", 2))
        // With the fourth argument true the new Syncer publishes storeB's content again, which is
        // how a receives the document written past the sync.
        val b2 = Syncer(storeB, JavaDocumentSerializer, { log.newClient() }, true)
        b2.start()
        waitUntil { a.person(bypass) != null }
        // Documents that had already been synced are still there after the restart.
        assertEquals(Person("first", 1), b2.syncingUMN.person(first))
        b2.syncingUMN.close()
        a.close()
    }

    @Test
    fun startStopAndStatusListener() {
        val statuses = CopyOnWriteArrayList<SyncerStatus>()
        val umn = newUMN().syncing({ log.newClient() }, JavaDocumentSerializer)
        umn.syncer.setStatusListener(object : SyncerStatusListener {
            override fun onStatusChanged(status: SyncerStatus) { statuses += status }
        })
        umn.syncer.start()
        // The second start changes nothing: the expected list holds just one Connecting.
        umn.syncer.start()
        waitUntil { statuses.lastOrNull() == SyncerStatus.Connected }
        umn.syncer.stop()
        waitUntil { statuses.lastOrNull() == SyncerStatus.Stopped }
        // The leading Stopped comes before the Connecting caused by start, and the list ends with
        // the Stopped caused by stop.
        assertEquals(listOf(SyncerStatus.Stopped, SyncerStatus.Connecting, SyncerStatus.Connected, SyncerStatus.Stopped), statuses)
        umn.close()
    }

    @Test
    fun batchCommitsOnceAfterTheBlock() {
        // The same check runs on the bare MvstoreUMN and on it wrapped in a syncing UMN.
        for (withLog in listOf(false, true)) {
            // With autocommit off, currentVersion changes only on an explicit commit, so it counts
            // commits exactly.
            val store = MVStore.Builder().autoCommitDisabled().open()
            val mvstore = MvstoreUMN(store, JavaDocumentSerializer, TestResolver)
            val umn: UMN = if (withLog) mvstore.syncing({ log.newClient() }, JavaDocumentSerializer) else mvstore
            // The store is committed first to get a fixed starting version before the batch.
            store.commit()
            val version = store.currentVersion
            val ids = umn.batch {
                val ids = listOf(umn.create(Note("a")), umn.create(Note("b")))
                // Inside the block, the two creates haven't committed yet.
                assertEquals(version, store.currentVersion)
                ids
            }
            // After the block the version has gone up by exactly one: a single commit covers both
            // creates.
            assertEquals(version + 1, store.currentVersion)
            assertEquals(2, ids.toSet().size)
        }
    }

    @Test
    fun mutationLogDrainsEveryRecordOnce() {
        val umn = newUMN()
        val old = umn.create(Note("old"))
        // Built over a store that already holds "old", so its first drain also lists a
        // DocumentCreated for it.
        val mutationLog = MutationLog(umn, "buffer", JavaDocumentSerializer, false)
        val announcing = AnnouncingUMN(umn, mutationLog)
        val id = announcing.create(Note("new"))
        announcing.delete(old)
        // The existing document comes first, then the announced create and the delete, in the
        // order they happened; the 1 in each DocumentCreated is the type number.
        assertEquals(listOf(LogRecord.DocumentCreated(Note("old"), 1, old), LogRecord.DocumentCreated(Note("new"), 1, id), LogRecord.DocumentDeleted(old)), mutationLog.drain())
        // drain empties the log, so a second drain returns nothing.
        assertEquals(listOf<LogRecord>(), mutationLog.drain())
        // populated once: a second log over the same buffer doesn't fake the history again
        assertEquals(listOf<LogRecord>(), MutationLog(umn, "buffer", JavaDocumentSerializer, false).drain())
    }

    @Test
    fun failingClientProviderGoesOfflineWithBackoffDelay() {
        // The client provider throws every time, and the Backoff here has a base of 300 and a cap
        // of 1000.
        val syncer = Syncer(newUMN(), JavaDocumentSerializer, { throw IOException("no route") }, false, Backoff(300, 1_000))
        syncer.start()
        waitUntil { syncer.status is SyncerStatus.Offline }
        val offline = syncer.status as SyncerStatus.Offline
        // The first Offline delay is the base, 300, matching what Backoff gives for attempts 0 and
        // 1.
        assertEquals(300, offline.retryInMillis)
        assertTrue(offline.cause is IOException)
        syncer.close()
    }

    @Test
    fun recordThatCantApplyStallsSyncing() {
        val writer = log.newClient().apply { start() }
        val good = UUID.randomUUID()
        // The first record can be applied; the second has type 9 and can't be applied on the
        // receiving store.
        writer.addAsync(LogRecord.DocumentCreated(Note("ok"), 1, good).toByteArray(JavaDocumentSerializer))
        writer.addAsync(LogRecord.DocumentCreated(Note("unknown type"), 9, UUID.randomUUID()).toByteArray(JavaDocumentSerializer))
        val umn = newUMN()
        // The 5000 ms backoff keeps the Syncer in Offline while the test checks its status.
        val syncer = Syncer(umn, JavaDocumentSerializer, { log.newClient() }, false, Backoff(5_000))
        syncer.start()
        waitUntil { syncer.status is SyncerStatus.Offline }
        val cause = (syncer.status as SyncerStatus.Offline).cause as LogRecordNotAppliedException
        // Index 1 is the second record; the one at index 0 was applied before syncing stalled.
        assertEquals(1, cause.logIndex)
        assertTrue(umn.exists(good))
        syncer.close()
        syncer.awaitClose()
        // The log pointer stored under key false stays at 1, the record that failed, so that
        // record is the next one read instead of being skipped.
        assertEquals(1L, umn.openUtilityMap<Boolean, Long>("CURRENT_LOG_PTR").find(false))
    }
}
