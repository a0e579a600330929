/*
 * Registers a callback with the global log client that starts at the persisted pointer. For each
 * record, the callback deserializes it into a LogRecord, applies it to the store and advances the
 * pointer. About once a second, it commits the store and stores the pointer under key false of a
 * UtilityMap. The callback, saveIfDue and close all lock the puller, so pointer updates and saves
 * never interleave. After a failure or close, incoming records are ignored.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.DocumentSerializer
import com.gitlab.galnora.umn.core.LogRecord
import com.gitlab.galnora.umn.core.TypeToClassResolver
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.UtilityMap
import com.gitlab.galnora.umn.core.commit

import java.io.Closeable

/**
 * On client side, this pulls all events from the global log (using [GlobalLogClient]) and applies them to [umn].
 *
 * If applying a log record fails, no further log records are applied and the failure is stored in [failure].
 */
internal class GlobalLogPuller(
    val umn: UMN,
    private val globalLogClient: GlobalLogClient,
    val documentSerializer: DocumentSerializer,
    val typeToClassResolver: TypeToClassResolver,
    private val currentLogPointer: UtilityMap<Boolean, Long>
) : Closeable {
    private var closed: Boolean = false
    private var currentPtr: Long
    private var savedPtr: Long
    private var savedAtNanos: Long
    @Volatile
    var failure: LogRecordNotAppliedException? = null
        private set

    init {
        // With no stored pointer, pulling starts at record 0.
        currentPtr = currentLogPointer.find(false) ?: 0L
        savedPtr = currentPtr
        savedAtNanos = System.nanoTime()
        globalLogClient.setReceiverCallback(currentPtr) {
            synchronized(this) {
                if (!closed && failure == null) {
                    try {
                        // A null payload applies nothing but still advances the pointer.
                        if (it != null) {
                            val item = LogRecord.fromByteArray(it, documentSerializer, typeToClassResolver)!!
                            item.applyTo(umn)
                        }
                        // The pointer moves only after a successful apply, so a failure records
                        // the index of the failing record.
                        currentPtr++
                        saveIfDue()
                    } catch (e: Exception) {
                        failure = LogRecordNotAppliedException(currentPtr, e)
                    }
                }
            }
        }
    }

    fun saveIfDue() {
        synchronized(this) {
            // Example: if the last save was 0.4 s ago, nothing is saved; once 1 s has passed and
            // the pointer has moved, both are saved.
            if (!closed && currentPtr != savedPtr && System.nanoTime() - savedAtNanos >= POINTER_SAVE_INTERVAL_NANOS) save()
        }
    }

    private fun save() {
        // The store is committed before the pointer is written, so the pointer does not get ahead
        // of committed documents.
        umn.commit()
        currentLogPointer.put(false, currentPtr)
        savedPtr = currentPtr
        savedAtNanos = System.nanoTime()
    }

    override fun close() {
        synchronized(this) {
            // A second close does nothing.
            if (closed) return
            closed = true
            // save the pointer so that syncing from the global log resumes at the right record.
            if (currentPtr != savedPtr) save()
        }
    }
}
