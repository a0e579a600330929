/*
 * Finds and drops pages that an MVStore file keeps on disk although no map root reaches them,
 * before the file is opened as usual. drop first opens the file read-only and asks find for
 * per-chunk totals; find walks every map's tree plus the meta map, sums the maximum page lengths
 * per chunk id, and compares them with each chunk's maxLenLive. If nothing leaked, drop only marks
 * the file checked; otherwise it compacts into a sibling copy, verifies entry counts, marks the
 * copy, and renames it over the original. The CHECKED_KEY entry in the meta map makes every later
 * call stop after the first open.
 */
package com.gitlab.galnora.umn.core

import java.io.File
import org.h2.mvstore.Chunk
import org.h2.mvstore.DataUtils
import org.h2.mvstore.MVMap
import org.h2.mvstore.MVStore
import org.h2.mvstore.MVStoreTool
import org.h2.mvstore.Page
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Drops the pages which leaked: the pages which MVStore keeps on disk although its maps no longer reach them.
 * Best effort: anything that goes wrong in here is logged and the file is opened as usual.
 * <p>A file is checked at most once, and it is not copied when the usable space next to it is smaller than
 * what its maps reach.</p>
 */
object LeakedPages {
    private val log: Logger = LoggerFactory.getLogger(LeakedPages::class.java)

    private const val BLOCK_SIZE: Long = 4096

    /** Set in the meta map once the file was checked (and dropped, if it leaked). */
    const val CHECKED_KEY = "umn.leakedPagesChecked"

    /**
     * What a scan of the file found.
     * @property leakedBytes bytes, per the per-chunk accounting, in pages which the map tree does not reach.
     * @property pinnedBytes the full size of the chunks those leaked pages pin.
     * @property reachableBytes bytes, in pages the map tree itself reaches.
     */
    class Leaks(val leakedBytes: Long, val pinnedBytes: Long, val reachableBytes: Long)

    /**
     * Checks [file] and, if it leaks, copies what the map tree reaches into a fresh compressed file which then
     * takes the original one's place, using MVStoreTool.compact. A failure to drop the pages is logged and
     * works as a no-op: the file is opened as it is.
     * @param usableSpace returns the usable bytes next to a file.
     * @return the number of leaked bytes removed from [file]
     */
    fun drop(file: File, usableSpace: (File) -> Long = File::getUsableSpace): Long {
        // a crash in the middle of a copy leaves a junk behind; forget it before anything else
        val copy = File("${file.path}.leakcopy")
        /**
         * A stale copy is removed even when the file itself is missing, so it never survives into
         * a later rename.
         */
        if (copy.exists()) {
            log.warn("$copy: left by an interrupted copy, deleting it")
            if (!copy.delete()) log.warn("$copy: can't delete it")
        }
        if (!file.exists()) return 0
        try {
            // The early return on CHECKED_KEY leaves drop from inside use, which still closes the
            // read-only store.
            val leaks = MVStore.Builder().fileName(file.path).readOnly().open().use { store ->
                // already checked: nothing to do
                if (store.metaMap.containsKey(CHECKED_KEY)) return 0
                find(store)
            }
            // Only leakedBytes decides this branch; a file with zero leak is reopened writable
            // just to record CHECKED_KEY.
            if (leaks.leakedBytes == 0L) {
                // nothing leaked, nothing to drop. Keep the db. away from the check next time around.
                MVStore.Builder().fileName(file.path).compress().open().use { markChecked(it) }
                return 0
            }
            val free = usableSpace(file.absoluteFile.parentFile)
            // The reached bytes stand for the size of the copy, so a copy is only tried when at
            // least that much space is free in the parent directory.
            if (free < leaks.reachableBytes) {
                log.warn("$file: ${getKb(leaks.pinnedBytes)} pinned by leaked pages, but only ${getKb(free)} " +
                        "free for a copy of ${getKb(leaks.reachableBytes)}")
                return 0
            }
            val t0 = System.nanoTime()
            val sizeBefore = file.length()
            // The source is opened read-only so the original stays untouched until the rename;
            // both stores close before renameTo runs.
            MVStore.Builder().fileName(file.path).readOnly().open().use { source ->
                MVStore.Builder().fileName(copy.path).compress().open().use { target ->
                    // copies into a fresh file only what the live map tree reaches
                    MVStoreTool.compact(source, target)
                    // make sure the copy holds the same maps with the same entry counts
                    checkSameCounts(source, target)
                    markChecked(target)
                }
            }
            // File.renameTo reports failure as false instead of throwing, and its behaviour over
            // an existing file depends on the platform, so false leaves the original in place and
            // discards the copy.
            if (!copy.renameTo(file)) {
                // without the rename the old file stays as it was
                log.warn("$file: can't rename $copy over it, keeping the file as it was")
                if (!copy.delete()) log.warn("$copy: can't delete it")
                return 0
            }
            log.info("$file: dropped ${leaks.leakedBytes} leaked bytes pinning ${getKb(leaks.pinnedBytes)}: " +
                    "${getKb(sizeBefore)} to ${getKb(file.length())} in ${(System.nanoTime() - t0) / 1000000} ms")
            return leaks.leakedBytes
        } catch (e: Exception) {
            log.warn("$file: can't drop its leaked pages, opening it as it is", e)
            if (copy.exists() && !copy.delete()) log.warn("$copy: can't delete it")
            return 0
        }
    }

    /** Scans the open db. for pages which the map tree does not reach. */
    fun find(store: MVStore): Leaks {
        // the live pages: everything which the map tree reaches, under the committed roots
        val reached = HashMap<Int, Long>()
        for (mapName in store.mapNames) {
            val map = store.openMap(mapName, MVMap.Builder<Any, Any>().keyType(OpaqueDataType).valueType(OpaqueDataType))
            walk(reached, map.rootPage)
        }
        // The meta map's own pages also sit in chunks, so they count as reached too.
        walk(reached, store.metaMap.rootPage)
        // the chunks: anything they hold beyond the live pages is waste
        var leaked = 0L
        var pinned = 0L
        val chunks = store.metaMap.keyIterator("chunk.")
        while (chunks.hasNext()) {
            val key = chunks.next()
            // Keys come in sorted order from "chunk.", so the first key without that prefix ends
            // the chunk entries.
            if (!key.startsWith("chunk.")) break
            val chunk = Chunk.fromString(store.metaMap[key])
            // E.g. a chunk with maxLenLive 10000 of which the walk reached 8000 wastes 2000 bytes;
            // if its len is 5 blocks it pins 5 * 4096 = 20480 bytes.
            val waste = chunk.maxLenLive - (reached[chunk.id] ?: 0L)
            if (waste > 0) {
                leaked += waste
                pinned += chunk.len * BLOCK_SIZE
            }
        }
        // reachableBytes totals the reached lengths across all chunks.
        return Leaks(leaked, pinned, reached.values.sum())
    }

    /** Records in the meta map that the file was checked. */
    private fun markChecked(store: MVStore) {
        // The stored value is the check time in epoch milliseconds; only the key's presence is
        // tested.
        store.metaMap[CHECKED_KEY] = System.currentTimeMillis().toString()
        store.storeVersion = store.storeVersion
    }

    /** Checks that copying has kept the same maps with the same entry counts. */
    private fun checkSameCounts(source: MVStore, target: MVStore) {
        val names = source.mapNames
        check(names == target.mapNames) {
            "the copy has other maps: ${names.size} vs ${target.mapNames.size}"
        }
        for (mapName in names) {
            val inSource = source.openMap<Any, Any>(mapName).sizeAsLong()
            val inTarget = target.openMap<Any, Any>(mapName).sizeAsLong()
            check(inSource == inTarget) { "map $mapName: $inSource entries, the copy has $inTarget" }
        }
    }

    /**
     * Integer division rounds down, so 2047 bytes shows as "1 KB".
     */
    private fun getKb(bytes: Long) = "${bytes / 1024} KB"

    private fun add(reached: HashMap<Int, Long>, pos: Long) {
        val chunk = DataUtils.getPageChunkId(pos)
        // Adds the page's maximum length, as encoded in its position, to the running total of the
        // chunk the position names.
        reached[chunk] = (reached[chunk] ?: 0L) + DataUtils.getPageMaxLength(pos)
    }

    /**
     * Counts [page] and everything below it. Leaf children are counted from their positions alone, without
     * reading them; inner children are walked.
     */
    private fun walk(reached: HashMap<Int, Long>, page: Page) {
        // A position of 0 marks a page not yet written to disk, so it has no chunk to count
        // against.
        if (page.pos != 0L) add(reached, page.pos)
        if (page.isLeaf) return
        for (i in 0 until page.rawChildPageCount) {
            val pos = page.getChildPagePos(i)
            if (pos == 0L) continue
            // Leaf children are counted without loading them; only inner children are loaded and
            // recursed into, keeping the scan to the inner levels.
            if (DataUtils.getPageType(pos) == DataUtils.PAGE_TYPE_LEAF) {
                add(reached, pos)
            } else {
                walk(reached, page.getChildPage(i))
            }
        }
    }
}
