/*
 * Encodes and decodes document change-log records (create, delete, update) and replays them
 * against a UMN. Every record starts with a type byte, then the id's least-significant and
 * most-significant longs. Create and update records add a short type code and the serializer's
 * document bytes. fromByteArray reads this header and hands the rest of the stream to the matching
 * subclass's readFrom, and applyTo later performs the change on the UMN.
 */
package com.gitlab.galnora.umn.core

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID

sealed class LogRecord(open val id: UUID) {
    abstract fun writeTo(dout: DataOutputStream, serializer: DocumentSerializer)

    companion object {
        private const val TYPE_DOCUMENT_CREATED = 0
        private const val TYPE_DOCUMENT_DELETED = 1
        private const val TYPE_DOCUMENT_UPDATED = 2

        private fun readFrom(din: DataInputStream, serializer: DocumentSerializer, typeToClassResolver: TypeToClassResolver): LogRecord {
            val type = din.readByte().toInt()
            // The low half is read before the high half to match writeTo, and the UUID constructor
            // takes (msb, lsb); swapping either order would produce a different id.
            val lsb = din.readLong()
            val msb = din.readLong()
            val id = UUID(msb, lsb)
            return if (type == TYPE_DOCUMENT_CREATED) {
                DocumentCreated.readFrom(id, din, serializer, typeToClassResolver)
            } else if (type == TYPE_DOCUMENT_DELETED) {
                DocumentDeleted.readFrom(id)
            } else if (type == TYPE_DOCUMENT_UPDATED) {
                DocumentUpdated.readFrom(id, din, serializer, typeToClassResolver)
            } else {
                // Any other leading byte fails here; there is no separate tag for
                // DocumentCreated2, which writes TYPE_DOCUMENT_CREATED.
                throw RuntimeException("Unsupported document type: $type")
            }
        }

        // A null array yields a null record instead of an exception, so callers must handle a
        // nullable result.
        fun fromByteArray(bytes: ByteArray?, serializer: DocumentSerializer, typeToClassResolver: TypeToClassResolver) =
                if (bytes == null) null else LogRecord.readFrom(DataInputStream(ByteArrayInputStream(bytes)), serializer, typeToClassResolver)
    }

    fun toByteArray(serializer: DocumentSerializer): ByteArray = serializeData { writeTo(it, serializer) }
    abstract fun applyTo(umn: UMN)

    data class DocumentCreated(val document: Any, val type: Short, override val id: UUID): LogRecord(id) {
        companion object {
            internal fun readFrom(id: UUID, din: DataInputStream, serializer: DocumentSerializer, typeToClassResolver: TypeToClassResolver): DocumentCreated {
                // The type code must come before the document bytes because the resolver needs it
                // to choose the class to deserialize into.
                val type = din.readShort()
                val clazz = typeToClassResolver.toClass(type)
                val doc = serializer.deserialize(clazz, din)
                return DocumentCreated(doc, type, id)
            }
        }

        override fun applyTo(umn: UMN) {
            umn.create(document, id)
        }

        override fun writeTo(dout: DataOutputStream, serializer: DocumentSerializer) {
            dout.writeByte(TYPE_DOCUMENT_CREATED)
            dout.writeLong(id.leastSignificantBits)
            dout.writeLong(id.mostSignificantBits)
            dout.writeShort(type.toInt())
            serializer.serialize(document, dout)
        }
    }

    /**
     * Same as [DocumentCreated] but the document itself is already
     * serialized into a bytearray.
     */
    class DocumentCreated2(val serializedDocumentWithType: ByteArray, override val id: UUID): LogRecord(id) {
        /**
         * This record is only for writing pre-serialized bytes; replaying it always throws, so it
         * must never reach the apply path.
         */
        override fun applyTo(umn: UMN) {
            throw IllegalStateException("Should not be called")
        }

        override fun writeTo(dout: DataOutputStream, serializer: DocumentSerializer) {
            dout.writeByte(TYPE_DOCUMENT_CREATED)
            dout.writeLong(id.leastSignificantBits)
            dout.writeLong(id.mostSignificantBits)
            // The array is written as is with no type short added, so it must already hold the
            // short type code and then the document bytes for fromByteArray to decode it as a
            // DocumentCreated.
            dout.write(serializedDocumentWithType)
        }
    }

    data class DocumentDeleted(override val id: UUID): LogRecord(id) {
        companion object {
            internal fun readFrom(id: UUID): DocumentDeleted {
                return DocumentDeleted(id)
            }
        }

        override fun applyTo(umn: UMN) {
            umn.delete(id)
        }

        /**
         * A delete record is only the 17-byte header (1 type byte plus two longs), which is why
         * its readFrom reads nothing from the stream.
         */
        override fun writeTo(dout: DataOutputStream, serializer: DocumentSerializer) {
            dout.writeByte(TYPE_DOCUMENT_DELETED)
            dout.writeLong(id.leastSignificantBits)
            dout.writeLong(id.mostSignificantBits)
        }
    }

    data class DocumentUpdated(val document: Any, val type: Short, override val id: UUID): LogRecord(id) {
        companion object {
            internal fun readFrom(id: UUID, din: DataInputStream, serializer: DocumentSerializer, typeToClassResolver: TypeToClassResolver): DocumentUpdated {
                val type = din.readShort()
                val clazz = typeToClassResolver.toClass(type)
                val doc = serializer.deserialize(clazz, din)
                return DocumentUpdated(doc, type, id)
            }
        }

        override fun applyTo(umn: UMN) {
            // The existence check makes an update for an id that is missing or was already deleted
            // a silent no-op during replay, rather than a call to update.
            if (umn.exists(id)) {
                umn.update(id, document)
            }
        }

        override fun writeTo(dout: DataOutputStream, serializer: DocumentSerializer) {
            dout.writeByte(TYPE_DOCUMENT_UPDATED)
            dout.writeLong(id.leastSignificantBits)
            dout.writeLong(id.mostSignificantBits)
            dout.writeShort(type.toInt())
            serializer.serialize(document, dout)
        }
    }
}
