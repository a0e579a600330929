/*
 * Encodes tunnel messages as a one-byte type code followed by an optional payload, and decodes
 * them back. Each subclass writes its own code and body in writeTo, asByteArray collects that into
 * a byte array, and fromByteArray reads the code and dispatches to the matching reader. Payloads
 * carry a 4-byte big-endian length prefix, as DataOutputStream.writeInt writes it, followed by the
 * raw bytes.
 */
package com.gitlab.galnora.umn.proxyclient

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * A bidirectional, symmetric tunnel-internal message between this JVM and a remote JVM.
 * The message needs to be converted using [asByteArray], and then reconstructed on the other side using
 * [fromByteArray].
 */
sealed class AbstractMessage {
    /**
     * Writes this message into given output stream.
     * @param dout the output to write into.
     */
    abstract fun writeTo(dout: DataOutputStream)

    /**
     * A message telling that the tunnel-client on the other side is ready.
     */
    object Started : AbstractMessage() {
        override fun writeTo(dout: DataOutputStream) {
            // There is no payload, so this single type byte is the whole message, and decoding
            // returns the same singleton.
            dout.writeByte(TYPE_STARTED)
        }
    }

    /**
     * Sent from this JVM to remote JVM, to let the remote JVM log new log records.
     * @param record the serialized log record
     */
    class AddAsync(val record: ByteArray): AbstractMessage() {
        override fun writeTo(dout: DataOutputStream) {
            dout.writeByte(TYPE_ADD_ASYNC)
            // The length prefix lets read allocate an array of exactly the right size; a 3-byte
            // record encodes as 1 + 4 + 3 = 8 bytes.
            dout.writeInt(record.size)
            dout.write(record)
        }

        companion object {
            fun read(din: DataInputStream): AddAsync {
                val len = din.readInt()
                // Negative lengths, and lengths larger than the bytes left in the stream, are
                // rejected with IllegalArgumentException before any array is allocated.
                require(len in 0..din.available()) { "Invalid record length: $len" }
                val bytes = ByteArray(len)
                din.readFully(bytes)
                return AddAsync(bytes)
            }
        }
    }

    /**
     * An acknowledgement reply to [AddAsync].
     */
    object OnAdded : AbstractMessage() {
        override fun writeTo(dout: DataOutputStream) {
            dout.writeByte(TYPE_ON_ADDED)
        }
    }

    /**
     * Carries a serialized log record; a zero length on the wire means no record.
     * @param record the serialized log record, may be null
     */
    class OnLogRecord(val record: ByteArray?): AbstractMessage() {
        override fun writeTo(dout: DataOutputStream) {
            dout.writeByte(TYPE_ON_LOG_RECORD)
            if (record == null) {
                dout.writeInt(0)
            } else {
                dout.writeInt(record.size)
                dout.write(record)
            }
        }

        companion object {
            fun read(din: DataInputStream): OnLogRecord {
                val len = din.readInt()
                require(len in 0..din.available()) { "Invalid record length: $len" }
                // A zero length decodes to null without reading, so a null record and an empty
                // array both arrive as null.
                val b = if (len == 0) null else ByteArray(len).also { din.readFully(it) }
                return OnLogRecord(b)
            }
        }
    }

    /**
     * Converts this message into a binary form.
     */
    fun asByteArray(): ByteArray {
        val out = ByteArrayOutputStream()
        // The stream writes straight into the in-memory buffer, so nothing needs flushing before
        // toByteArray.
        writeTo(DataOutputStream(out))
        return out.toByteArray()
    }

    /**
     * This is final, so log output shows only the message kind and never the record bytes.
     */
    final override fun toString(): String = javaClass.simpleName

    companion object {
        /**
         * These codes form the first byte on the wire, and both sides must use the same values to
         * decode each other's messages.
         */
        private val TYPE_STARTED = 1
        private val TYPE_ADD_ASYNC = 2
        private val TYPE_ON_ADDED = 3
        private val TYPE_ON_LOG_RECORD = 4

        /**
         * Given a binary data produced by [AbstractMessage.asByteArray], parses the data and
         * reconstructs the message.
         * @param bytes binary data representing the message
         * @return the parsed message
         */
        fun fromByteArray(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size): AbstractMessage {
            require(bytes.isNotEmpty() && offset < bytes.size && length > 0) { "Empty array: ${bytes.size}, offset=$offset length=$length" }
            val din = DataInputStream(ByteArrayInputStream(bytes, offset, length))
            // readByte is signed, but codes 1 to 4 are unchanged by toInt; any other value reaches
            // the else branch.
            val type = din.readByte().toInt()
            return when (type) {
                TYPE_STARTED -> Started
                TYPE_ADD_ASYNC -> AddAsync.read(din)
                TYPE_ON_ADDED -> OnAdded
                TYPE_ON_LOG_RECORD -> OnLogRecord.read(din)
                else -> throw IllegalArgumentException("Invalid type received: $type")
            }
        }

        /**
         * Websocket close code: when the user passes invalid username or password.
         */
        val WS_INVALID_USERNAME_PASSWORD = 4_000

        /**
         * Websocket close code: when the server encounters an internal server error.
         */
        val WS_SERVER_ERROR = 4_001
    }
}
