package com.gitlab.galnora.umn.sync

/**
 * Receives notifications on [SyncerStatus] changes. The notifications are delivered
 * from the event loop thread of the [Syncer].
 */
interface SyncerStatusListener {
    /**
     * @param status the new sync status.
     */
    fun onStatusChanged(status: SyncerStatus)
}
