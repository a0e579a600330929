/*
 * Computes retry delays that double with each consecutive failure, up to a cap.
 */
package com.gitlab.galnora.umn.sync

/**
 * A simple backoff: exponential growth, capped at [maxMillis]. [failures] is the consecutive
 * failure count and starts at 1 for the first failure.
 */
class Backoff(
    val initialMillis: Long = 1_000L,
    val maxMillis: Long = 60_000L,
) {
    /**
     * Example: failures 3 gives 1000 shl 2 = 4000; failures 7 gives 64000, capped to 60000. A
     * count of zero or less gives initialMillis.
     */
    fun delayMillis(failures: Int): Long =
        (initialMillis shl (failures - 1).coerceIn(0, 30)).coerceAtMost(maxMillis)
}
