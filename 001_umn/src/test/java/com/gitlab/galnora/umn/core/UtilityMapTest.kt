/*
 * Checks utility maps opened through MvstoreUMN: sorted keys, pages by position, iteration over
 * key ranges, lookups, removal by putting null, CompositeKey ranges and bounds, and dropping maps
 * on a file store, whether or not they were opened since the store was reopened.
 */
package com.gitlab.galnora.umn.core

import java.io.File
import org.h2.mvstore.MVStore
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class UtilityMapTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun orderedKeysPagesAndRanges() {
        newUMN().use { umn ->
            val map = umn.openUtilityMap<Int, String>("numbers")
            assertTrue(map.isEmpty())
            assertNull(map.smallestKey)
            for (i in listOf(5, 1, 9, 3, 7)) map.put(i, "v$i")
            assertEquals(5, map.keyCount())
            assertEquals(1, map.smallestKey)
            assertEquals(9, map.largestKey)
            // Pages count positions in ascending key order 1, 3, 5, 7, 9: positions 1..2 give 3
            // and 5, and 3..100 is clipped to 7 and 9.
            assertEquals(listOf(3, 5), map.keyPage(1..2))
            assertEquals(listOf(7, 9), map.keyPage(3..100))
            // A page starting past the end, or a reversed range, is empty, but a negative start
            // throws.
            assertEquals(listOf<Int>(), map.keyPage(5..6))
            assertEquals(listOf<Int>(), map.keyPage(2..1))
            assertThrows<IllegalArgumentException> { map.keyPage(-1..2) }
            // keyIterator takes a range of key values, not positions.
            assertEquals(listOf(3, 5, 7), map.keyIterator(2..8).toList())
            assertEquals(listOf(1, 3, 5, 7, 9), map.keyIterator().toList())
            assertEquals(listOf<Int>(), map.keyIterator(8..2).toList())
            // lowerKey is strict: it never returns the key given, and gives null at or below the
            // smallest key.
            assertEquals(5, map.lowerKey(7))
            assertNull(map.lowerKey(1))
            assertEquals(listOf("v1", "v3", "v5", "v7", "v9"), map.values().asSequence().toList())
            assertTrue(map.containsKey(9))
            // Putting null removes the entry.
            map.put(9, null)
            assertFalse(map.containsKey(9))
            assertNull(map.find(9))
            map.clear()
            assertTrue(map.isEmpty())
        }
    }

    @Test
    fun rangeBoundCompositeKeysDelimitButAreNotStored() {
        newUMN().use { umn ->
            val map = umn.openUtilityMap<CompositeKey, Int>("composite")
            map.put(CompositeKey("a", 2), 1)
            // A key sorts before the longer keys it starts, and components compare as Int, so
            // ("a", 2) precedes ("a", 10).
            map.put(CompositeKey("a"), 2)
            map.put(CompositeKey("b", 1), 3)
            map.put(CompositeKey("a", 10), 4)
            val range = CompositeKey("a")..CompositeKey.bound("a")
            assertEquals(listOf(CompositeKey("a"), CompositeKey("a", 2), CompositeKey("a", 10)), map.keyIterator(range).toList())
            // A bound sorts after all keys starting with its components, so ("a", 10) is inside
            // this range.
            assertEquals(listOf(CompositeKey("a", 2), CompositeKey("a", 10)), map.keyIterator(CompositeKey("a", 2)..CompositeKey.bound("a", 10)).toList())
            assertThrows<IllegalArgumentException> { map.put(CompositeKey.bound("a"), 5) }
            // The refused put left the count at 4.
            assertEquals(4, map.keyCount())
        }
    }

    @Test
    fun dropUtilityMapOpenOrNotOpenedSinceReopening() {
        val file = File(dir, "maps.db")
        MvstoreUMN(MVStore.open(file.path), JavaDocumentSerializer, TestResolver).use { umn ->
            umn.openUtilityMap<String, String>("open").put("k", "v")
            umn.openUtilityMap<String, String>("closed").put("k", "v")
            umn.openUtilityMap<String, String>("kept").put("k", "v")
            umn.dropUtilityMap("open")
            assertTrue(umn.openUtilityMap<String, String>("open").isEmpty())
            // Dropping a name that never existed is accepted.
            umn.dropUtilityMap("never-existed")
        }
        MvstoreUMN(MVStore.open(file.path), JavaDocumentSerializer, TestResolver).use { umn ->
            umn.dropUtilityMap("closed")
        }
        MVStore.open(file.path).use { store ->
            assertEquals(setOf("ROOT2", "__kept", "__open"), store.mapNames)
            assertEquals(0, store.openMap<String, String>("__open").size)
        }
    }
}
