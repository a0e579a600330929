/*
 * Writes a file store with MVStore directly and checks MvstoreUMN.dropLeakedPages on it. With a
 * leak injected, the call must report at least the injected bytes, delete a stale .leakcopy file,
 * keep every map and entry, and record LeakedPages.CHECKED_KEY in the meta map; a second call then
 * returns 0. A sound file returns 0 and is marked too, and a missing file returns 0, loses its
 * stale copy and is not created.
 */
package com.gitlab.galnora.umn.core

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.h2.mvstore.Chunk
import org.h2.mvstore.MVStore
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LeakedPagesTest {
    @TempDir
    lateinit var dir: File

    private fun write(file: File, leak: Long) {
        MVStore.open(file.path).use { store ->
            val data = store.openMap<Int, String>("data")
            for (i in 0 until 2000) data[i] = "value $i ".repeat(5)
            store.commit()
            store.openMap<Int, String>("other")[1] = "x"
            store.commit()
            if (leak > 0) {
                // The 1.4 API writes no leaking file: raise the live length of the first chunk, in the store's own
                // accounting, above what its maps reach.
                val field = MVStore::class.java.getDeclaredField("chunks").apply { isAccessible = true }
                @Suppress("UNCHECKED_CAST")
                val chunk = (field.get(store) as ConcurrentHashMap<Int, Chunk>).getValue(1)
                chunk.maxLenLive += leak
                store.metaMap["chunk.1"] = chunk.asString()
                // This write leaves the store with unsaved changes when use closes it; the test
                // later reads key 2 back as "y".
                store.openMap<Int, String>("other")[2] = "y"
            }
        }
    }

    @Test
    fun leakedPagesAreDroppedIntoACopy() {
        val file = File(dir, "leaking.db")
        write(file, 50_000)
        // A copy left from an earlier run must not get in the way.
        File("${file.path}.leakcopy").writeText("stale")
        assertTrue(MvstoreUMN.dropLeakedPages(file) >= 50_000)
        assertFalse(File("${file.path}.leakcopy").exists())
        MVStore.open(file.path).use { store ->
            assertEquals(setOf("data", "other"), store.mapNames)
            assertEquals(2000, store.openMap<Int, String>("data").size)
            assertEquals("y", store.openMap<Int, String>("other")[2])
            assertTrue(store.metaMap.containsKey(LeakedPages.CHECKED_KEY))
        }
        assertEquals(0, MvstoreUMN.dropLeakedPages(file))
    }

    @Test
    fun soundAndMissingFiles() {
        val file = File(dir, "sound.db")
        write(file, 0)
        assertEquals(0, MvstoreUMN.dropLeakedPages(file))
        MVStore.open(file.path).use { store ->
            assertTrue(store.metaMap.containsKey(LeakedPages.CHECKED_KEY))
            assertEquals(2000, store.openMap<Int, String>("data").size)
        }
        val missing = File(dir, "missing.db")
        File("${missing.path}.leakcopy").writeText("stale")
        assertEquals(0, MvstoreUMN.dropLeakedPages(missing))
        assertFalse(File("${missing.path}.leakcopy").exists())
        assertFalse(missing.exists())
    }
}
