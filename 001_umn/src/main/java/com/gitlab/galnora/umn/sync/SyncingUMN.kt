/*
 * Hands the application a UMN that closes the Syncer first and waits briefly for it, then closes
 * the delegate.
 *
 * Wraps a UMN in a syncing layer and offers batched writes. syncing() builds a Syncer around the
 * UMN and returns the SyncingUMN it exposes, optionally starting the syncer. batch() walks the
 * delegate chain looking for a MutationLog; if one is found it defers publishing until the block
 * ends, otherwise it commits once afterwards.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.AnnouncingUMN
import com.gitlab.galnora.umn.core.DocumentSerializer
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.commit

/**
 * Delegates all operations to the [delegate]; closing it also closes the [syncer]
 * before closing the [delegate].
 */
class SyncingUMN(override val delegate: AnnouncingUMN, val syncer: Syncer): UMN by delegate {
    override fun close() {
        syncer.close()
        syncer.awaitClose()
        delegate.close()
    }
}

/**
 * One second, expressed in nanoseconds.
 */
internal const val POINTER_SAVE_INTERVAL_NANOS = 1_000_000_000L

/**
 * Add synchronization to this UMN. Starts the [SyncingUMN.syncer] if [autoStart] is true.
 * @param clientProvider provides the [GlobalLogClient] instance with which to talk to the global log.
 * @param serializer converts each mutation such that it can be pushed to remote sites.
 * @param autoStart if true, the [SyncingUMN.syncer] is started.
 * @param forceRestartSync if true, the sync will be force-restarted.
 * @return the new instance.
 */
fun UMN.syncing(clientProvider: () -> GlobalLogClient, serializer: DocumentSerializer, autoStart: Boolean = false, forceRestartSync: Boolean = false): SyncingUMN {
    // The Syncer owns the wrapping SyncingUMN, which points back to it through its syncer
    // property.
    val syncingUMN = Syncer(this, serializer, clientProvider, forceRestartSync).syncingUMN
    if (autoStart) syncingUMN.syncer.start()
    return syncingUMN
}

/**
 * Works like [MutationLog.batch]: suppresses publishing changes of any save() and delete() invocation inside a [block],
 * publishing them all at once after the block finishes executing.
 *
 * If no [MutationLog] is found in the delegate chain, simply runs the [block] and commits afterwards.
 * @param block the code block to execute.
 * @return whatever [block] returns.
 */
fun <T> UMN.batch(block: () -> T): T {
    // Walks this, delegate, delegate's delegate and so on until null, and picks the listener of
    // the first AnnouncingUMN whose listener is a MutationLog.
    val log = generateSequence(this) { it.delegate }.filterIsInstance<AnnouncingUMN>().map { it.listener }.filterIsInstance<MutationLog>().firstOrNull()
    if (log != null) return log.batch(block)
    try {
        return block()
    } finally {
        // Runs even when the block throws, so partial changes are still committed.
        commit()
    }
}
