/*
 * Hands the application a UMN that closes the Syncer first and waits briefly for it, then closes
 * the delegate.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.AnnouncingUMN
import com.gitlab.galnora.umn.core.UMN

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
