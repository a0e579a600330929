/*
 * Records every UMN mutation as serialized bytes in a persistent acknowledged FIFO buffer so that
 * another machine can replay them. On construction, if the buffer was never populated or
 * repopulation is forced, it fills the buffer with one creation record per existing document and
 * then sets a marker in a separate utility map. onRecord appends each record and commits unless a
 * batch is open on the current thread. batch counts nesting per thread and commits once at the
 * outermost exit. drain polls, acknowledges and deserializes every buffered record.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.AnnouncingUMN
import com.gitlab.galnora.umn.core.DocumentSerializer
import com.gitlab.galnora.umn.core.LogRecord
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.commit

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Deprecated("Use ByteArray: the alias hid that a record is plain bytes", ReplaceWith("ByteArray"))
typealias SerializedLogRecord = ByteArray

/**
 * A log file which keeps appending [com.gitlab.galnora.umn.core.LogRecord], usable for syncing UMN between servers and clients.
 * Backed by [AckFIFOBuffer] which provides an transaction-safe alternative to simply enqueuing into a `ConcurrentLinkedQueue`.
 *
 * Call [drain] to get a list of all log records to send to the remote machine and then apply all those events
 * to a remote UMN Client.
 *
 * THREAD-SAFE.
 *
 * @param onPopulate called if the log is being populated in the constructor.
 */
class MutationLog @JvmOverloads constructor(
    val umn: UMN, bufferName: String, val serializer: DocumentSerializer, val forceRepopulate: Boolean,
    onPopulate: () -> Unit = {}
) : AnnouncingUMN.Listener {

    /**
     * Tracks the depth of [batch] invocations. While the depth is non-zero, [fifolog] is populated
     * but nothing is committed. At depth zero things are committed.
     */
    private val batchDepth = object : ThreadLocal<Int>() {
        // Each thread starts at depth 0, so outside a batch every record commits immediately.
        override fun initialValue(): Int = 0
    }

    val fifolog: AckFIFOBuffer<ByteArray>

    init {
        val map = umn.openUtilityMap<Long, ByteArray>(bufferName)
        val initialPopulationMarker = umn.openUtilityMap<String, Boolean>("$bufferName-marker")
        fifolog = AckFIFOBuffer(map)
        val populated = initialPopulationMarker.find("isPopulated") != null
        if (forceRepopulate || !populated) {
            // When repopulating, the marker is cleared and committed first, so a crash mid-rebuild
            // leaves the log unmarked and it is rebuilt on the next start.
            if (populated) {
                initialPopulationMarker.put("isPopulated", null)
                umn.commit()
            }
            fifolog.clear()
            log.info("log history missing in $bufferName, creating fake from all current documents")
            check(map.isEmpty()) { "The FIFOBuffer was expected to be empty but it contains keys ${map.keyIterator(LongRange(Long.MIN_VALUE, Long.MAX_VALUE)).toList()}!!!" }
            var count = 0
            umn.getSequenceOfSerializedDocs().forEach {
                // One creation record per current document; count only feeds the final log
                // message.
                fifolog.append(LogRecord.DocumentCreated2(it.second, it.first).toByteArray(FailingSerializer))
                count++
            }
            onPopulate()
            // Records are committed before the marker is set, so the marker is never stored ahead
            // of the records it vouches for.
            umn.commit()
            initialPopulationMarker.put("isPopulated", true)
            umn.commit()
            log.info("log history faked, FIFOBuffer should now have $count records")
        }
    }

    override fun onRecord(logRecord: LogRecord) {
        fifolog.append(logRecord.toByteArray(serializer))
        if (batchDepth.get() == 0) {
            umn.commit()
        }
    }

    /**
     * Keeps invoking [MutationLog.onRecord] but not committing anything; commits once the outermost batch completes.
     */
    internal fun <T> batch(block: () -> T): T {
        // Nesting example: the outer call goes 0 to 1 and the inner call 1 to 2. The inner exit
        // drops to 1 without committing; the outer exit reaches 0 and commits.
        batchDepth.set(batchDepth.get() + 1)
        try {
            return block()
        } finally {
            val depth = batchDepth.get() - 1
            if (depth == 0) {
                // remove drops the thread's entry; initialValue gives 0 again on the next read.
                batchDepth.remove()
                umn.commit()
            } else {
                batchDepth.set(depth)
            }
        }
    }

    /**
     * Drains this mutation log and returns a list of all records in this log. Also consumes
     * all the entries from the log.
     */
    fun drain(): List<LogRecord> = generateSequence {
        // A null from poll ends the sequence; toList consumes it eagerly.
        val item = fifolog.poll()
        // Each item is acknowledged as soon as it is polled, before the map step deserializes it.
        fifolog.ackLowest()
        item
    }.map { LogRecord.fromByteArray(it, serializer, umn.typeToClassResolver)!! }.toList()

    companion object {
        @JvmStatic
        private val log: Logger = LoggerFactory.getLogger(MutationLog::class.java)
    }
}
