/*
 * Checks the core and sync FIFO buffers and the acknowledging AckFIFOBuffer, each built over a
 * utility map of an in-memory store. The plain buffers must hand items back in append order and
 * return null once empty, with peek leaving the head in place. AckFIFOBuffer keeps polled items in
 * its map until ackLowest drops them, so rewindPoll and a new buffer over the same map both resume
 * at the oldest item not acknowledged.
 */
package com.gitlab.galnora.umn.core

import com.gitlab.galnora.umn.sync.AckFIFOBuffer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import com.gitlab.galnora.umn.sync.FIFOBuffer as SyncFIFOBuffer

class FIFOBufferTest {
    @Test
    fun fifoBuffersPollInOrder() {
        val umn = newUMN()
        val core = FIFOBuffer<String>(umn.openUtilityMap("core"))
        val sync = SyncFIFOBuffer<String>(umn.openUtilityMap("sync"))
        assertNull(core.poll())
        assertNull(sync.peek())
        core.append("a"); core.append("b")
        sync.append("a"); sync.append("b")
        assertEquals("a", core.peek())
        assertEquals(listOf("a", "b", null), listOf(core.poll(), core.poll(), core.poll()))
        assertEquals(listOf("a", "a", "b", null), listOf(sync.peek(), sync.poll(), sync.poll(), sync.poll()))
        core.append("c")
        // The expected smallest key pins down how the core buffer numbers an item appended after
        // it was emptied.
        assertEquals(1L, umn.openUtilityMap<Long, String>("core").smallestKey)
    }

    @Test
    fun ackFIFOBufferKeepsItemsUntilAcked() {
        val umn = newUMN()
        val map = umn.openUtilityMap<Long, String>("ack")
        val buffer = AckFIFOBuffer(map)
        listOf("a", "b", "c").forEach { buffer.append(it) }
        assertEquals(listOf("a", "b"), listOf(buffer.poll(), buffer.poll()))
        buffer.ackLowest()
        buffer.rewindPoll()
        assertEquals(listOf("b", "c", null), listOf(buffer.poll(), buffer.poll(), buffer.poll()))
        // Only key 0, holding "a", was acknowledged; "b" and "c" were polled but stay stored.
        assertEquals(listOf(1L, 2L), map.keyIterator().toList())

        // a buffer over the existing map resumes at the oldest item not acked
        val resumed = AckFIFOBuffer(map)
        assertEquals("b", resumed.poll())
        resumed.append("d")
        assertEquals(listOf("c", "d"), listOf(resumed.poll(), resumed.poll()))
        // Five acknowledgements with only three items outstanding leave the map empty rather than
        // failing.
        repeat(5) { resumed.ackLowest() }
        assertTrue(map.isEmpty())
        resumed.append("e")
        resumed.clear()
        assertNull(resumed.poll())
        resumed.append("f")
        // After clear, numbering starts again at key 0.
        assertEquals(listOf(0L), map.keyIterator().toList())

        // an item not yet polled is not acked
        resumed.ackLowest()
        assertEquals(listOf("f", null), listOf(resumed.poll(), resumed.poll()))
    }
}
