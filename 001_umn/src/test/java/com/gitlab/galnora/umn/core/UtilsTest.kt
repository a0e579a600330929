/*
 * Exercises small helpers from core and sync in one test: tryInit and closeQuietly on a Closeable
 * that counts its closes, putOrRemove on a plain map, updateIfPresent on both a ConcurrentHashMap
 * and an in-memory MVStore map, and the delay schedule of Backoff. Each section builds its own
 * data; only the failing Resource carries its close count from the tryInit check into the
 * closeQuietly check.
 */
package com.gitlab.galnora.umn.core

import com.gitlab.galnora.umn.sync.Backoff
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.h2.mvstore.MVStore
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UtilsTest {
    /**
     * Counts every close before it throws, so a test can see that close ran even when close itself
     * failed.
     */
    private class Resource(val failOnClose: Boolean = false) : Closeable {
        var closed = 0
        override fun close() {
            closed++
            if (failOnClose) throw IOException("close failed")
        }
    }

    @Test
    fun helpers() {
        // tryInit: the resource back on success; closed, and the failure rethrown, on failure
        val ok = Resource()
        assertSame(ok, ok.tryInit { })
        assertEquals(0, ok.closed)
        val failing = Resource(failOnClose = true)
        // The setup error is what gets thrown, while the IOException from close is attached to it
        // as suppressed instead of replacing it.
        val e = assertThrows<IllegalStateException> { failing.tryInit { error("setup failed") } }
        assertEquals(1, failing.closed)
        assertTrue(e.suppressed.single() is IOException)

        // closeQuietly swallows the failure of close
        failing.closeQuietly()
        // Two, not one, because the failed tryInit already closed it once; closeQuietly still
        // calls close and drops the IOException.
        assertEquals(2, failing.closed)

        // putOrRemove: null removes
        val map = mutableMapOf("a" to 1)
        map.putOrRemove("b", 2)
        map.putOrRemove("a", null)
        assertEquals(mapOf("b" to 2), map)

        // updateIfPresent: absent keys stay absent, null removes
        val chm = ConcurrentHashMap(mapOf("a" to 1, "b" to 2))
        // The returned value is the new one, 2, and a null from the function removes the key, so
        // "b" is gone while "x" is never added.
        assertEquals(2, chm.updateIfPresent("a") { _, v -> v + 1 })
        assertNull(chm.updateIfPresent("x") { _, v -> v + 1 })
        assertNull(chm.updateIfPresent("b") { _, _ -> null })
        assertEquals(mapOf("a" to 2), chm)
        // MVStore.open(null) gives a store with no file; use closes it when the block ends.
        MVStore.open(null).use { store ->
            val mv = store.openMap<String, Int>("m")
            mv["a"] = 1
            mv["b"] = 2
            assertEquals(2, mv.updateIfPresent("a") { _, v -> v + 1 })
            assertNull(mv.updateIfPresent("x") { _, v -> v + 1 })
            assertNull(mv.updateIfPresent("b") { _, _ -> null })
            assertEquals(mapOf("a" to 2), mv.toMap())
        }

        // Backoff doubles from the first failure on, up to its cap
        val backoff = Backoff(100, 1_000)
        // Attempts 0 and 1 both give the base of 100, then the delay doubles to 200, 400 and 800;
        // attempt 5 would be 1600 but is held at the cap of 1000, and so is attempt 100.
        assertEquals(listOf(100L, 100L, 200L, 400L, 800L, 1_000L, 1_000L), listOf(0, 1, 2, 3, 4, 5, 100).map { backoff.delayMillis(it) })
    }
}
