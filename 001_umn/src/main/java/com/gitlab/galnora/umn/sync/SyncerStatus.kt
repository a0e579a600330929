package com.gitlab.galnora.umn.sync

/**
 * The sync status of the [Syncer]. Presented to the user by
 * the UI layer via [SyncerStatusListener].
 */
sealed class SyncerStatus {
    /** The [Syncer] was not started yet, or was [Syncer.stop]ped. */
    data object Stopped: SyncerStatus()

    /** A connection attempt to the global log is in progress. */
    data object Connecting: SyncerStatus()

    /** Connected to the global log and pushing/pulling data. */
    data object Connected: SyncerStatus()

    /**
     * Not connected to the global log: the previous connection failed or was lost. A reconnection
     * will be attempted after [retryInMillis] milliseconds.
     * @param cause cause of the failure, may be null.
     */
    data class Offline(val cause: Throwable?, val retryInMillis: Long): SyncerStatus()

    /**
     * Synchronization was permanently stopped by the server rejecting the user's
     * credentials.
     */
    data class Failed(val cause: InvalidUsernamePasswordException): SyncerStatus()
}
