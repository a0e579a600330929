package com.gitlab.galnora.umn.sync

/**
 * Thrown when a specific global log record fails to be applied; syncing stalls at the
 * offending record until it applies.
 */
class LogRecordNotAppliedException(
    /**
     * Index of the record in the Global Log that failed to apply.
     */
    val logIndex: Long,
    cause: Exception
) : Exception("Failed to apply global log record #$logIndex; syncing stalls until it applies", cause)
