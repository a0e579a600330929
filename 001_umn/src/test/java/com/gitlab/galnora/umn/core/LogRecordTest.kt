/*
 * Checks LogRecord, the record of one create, update or delete. AnnouncingUMN wraps a store and
 * passes a record to its callback after each successful write; records turn into bytes and back
 * through toByteArray and fromByteArray, and applyTo replays one onto a UMN.
 */
package com.gitlab.galnora.umn.core

import java.util.UUID
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LogRecordTest {
    private fun roundTrip(record: LogRecord) =
        LogRecord.fromByteArray(record.toByteArray(JavaDocumentSerializer), JavaDocumentSerializer, TestResolver)

    @Test
    fun announcingUMNReportsEachWriteAfterIt() {
        val records = mutableListOf<LogRecord>()
        val store = newUMN()
        val umn = AnnouncingUMN(store) {
            // The callback runs after the write: the document already exists for a create or
            // update and is already gone for a delete.
            assertTrue(store.exists(it.id) == (it !is LogRecord.DocumentDeleted))
            records += it
        }
        val id = umn.create(Person("Ann", 1))
        umn.update(id, Person("Ann", 2))
        umn.delete(id)
        val fixed = UUID.randomUUID()
        assertTrue(umn.create(Note("n"), fixed))
        assertFalse(umn.create(Note("taken"), fixed))
        // The type IDs 0 and 1 follow TestResolver's class order; the refused create with a taken
        // ID is not announced.
        assertEquals(listOf(
            LogRecord.DocumentCreated(Person("Ann", 1), 0, id),
            LogRecord.DocumentUpdated(Person("Ann", 2), 0, id),
            LogRecord.DocumentDeleted(id),
            LogRecord.DocumentCreated(Note("n"), 1, fixed)), records)
        assertThrows<IllegalArgumentException> { umn.update(id, Person("Ann", 3)) }
        assertEquals(4, records.size)
    }

    @Test
    fun recordsSurviveBytesAndApplyToAUMN() {
        val id = UUID.randomUUID()
        val created = LogRecord.DocumentCreated(Note("a"), 1, id)
        val updated = LogRecord.DocumentUpdated(Note("b"), 1, id)
        val deleted = LogRecord.DocumentDeleted(id)
        assertEquals(created, roundTrip(created))
        assertEquals(updated, roundTrip(updated))
        assertEquals(deleted, roundTrip(deleted))
        assertNull(LogRecord.fromByteArray(null, JavaDocumentSerializer, TestResolver))
        // Bytes that form no valid record make fromByteArray throw, while null bytes give null.
        assertThrows<RuntimeException> { LogRecord.fromByteArray(ByteArray(17) { if (it == 0) 7 else 0 }, JavaDocumentSerializer, TestResolver) }

        val umn = newUMN()
        // Applying an update to an absent document leaves it absent.
        updated.applyTo(umn)
        assertFalse(umn.exists(id))
        roundTrip(created)!!.applyTo(umn)
        roundTrip(updated)!!.applyTo(umn)
        assertEquals(Note("b"), umn[id, Note::class])
        roundTrip(deleted)!!.applyTo(umn)
        assertFalse(umn.exists(id))
    }

    @Test
    fun documentCreated2ReadsBackAsDocumentCreated() {
        val umn = newUMN()
        val id = umn.create(Person("Bo", 5))
        // DocumentCreated2 carries the stored bytes as found; read back, it becomes a plain
        // DocumentCreated, while applying it directly throws.
        val record = LogRecord.DocumentCreated2(umn.findSerialized(id)!!, id)
        assertEquals(LogRecord.DocumentCreated(Person("Bo", 5), 0, id), roundTrip(record))
        assertThrows<IllegalStateException> { record.applyTo(umn) }
    }
}
