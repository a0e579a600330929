/*
 * Round-trips AbstractMessage values through asByteArray and fromByteArray, including the overload
 * that reads a slice of a larger array. It also checks that malformed input is refused with an
 * IllegalArgumentException instead of being decoded.
 */
package com.gitlab.galnora.umn.proxyclient

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AbstractMessageTest {
    private fun roundTrip(message: AbstractMessage) = AbstractMessage.fromByteArray(message.asByteArray())

    @Test
    fun messagesSurviveBytes() {
        // Messages with no payload decode to the very same singleton objects.
        assertSame(AbstractMessage.Started, roundTrip(AbstractMessage.Started))
        assertSame(AbstractMessage.OnAdded, roundTrip(AbstractMessage.OnAdded))
        // The overload reads from offset 3 for length 1, skipping the three leading zero bytes, so
        // Started takes up a single byte.
        assertSame(AbstractMessage.Started, AbstractMessage.fromByteArray(byteArrayOf(0, 0, 0) + AbstractMessage.Started.asByteArray(), 3, 1))
        assertArrayEquals(byteArrayOf(1, 2, 3), (roundTrip(AbstractMessage.AddAsync(byteArrayOf(1, 2, 3))) as AbstractMessage.AddAsync).record)
        assertArrayEquals(byteArrayOf(4), (roundTrip(AbstractMessage.OnLogRecord(byteArrayOf(4))) as AbstractMessage.OnLogRecord).record)
        // A null record and an empty record both come back as null, so the two can't be told apart
        // after the round trip.
        assertNull((roundTrip(AbstractMessage.OnLogRecord(null)) as AbstractMessage.OnLogRecord).record)
        assertNull((roundTrip(AbstractMessage.OnLogRecord(byteArrayOf())) as AbstractMessage.OnLogRecord).record)
    }

    @Test
    fun malformedMessagesAreRefused() {
        // Refused here: an unknown first byte 9, empty input, an AddAsync cut one byte short, and
        // an OnLogRecord whose second byte is changed to -1.
        assertThrows<IllegalArgumentException> { AbstractMessage.fromByteArray(byteArrayOf(9)) }
        assertThrows<IllegalArgumentException> { AbstractMessage.fromByteArray(byteArrayOf()) }
        val addAsync = AbstractMessage.AddAsync(byteArrayOf(1, 2)).asByteArray()
        assertThrows<IllegalArgumentException> { AbstractMessage.fromByteArray(addAsync.copyOf(addAsync.size - 1)) }
        val onLogRecord = AbstractMessage.OnLogRecord(byteArrayOf(1)).asByteArray().also { it[1] = -1 }
        assertThrows<IllegalArgumentException> { AbstractMessage.fromByteArray(onLogRecord) }
    }
}
