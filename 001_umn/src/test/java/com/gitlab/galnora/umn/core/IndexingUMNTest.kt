/*
 * Checks IndexingUMN, which keeps named indices from index keys to document IDs in step with the
 * store it wraps. Indices are built at construction over documents already stored, rebuilt when
 * their INDEX_STATE flag shows an unfinished build, and cleared when no longer defined. Queries
 * pick keys through For (one key, a set, a range or all) and return IDs, documents, counts, keys
 * or pages of them, in ascending key order unless descending is asked.
 */
package com.gitlab.galnora.umn.core

import java.util.UUID
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class IndexingUMNTest {
    private val byAge = IndexingUMN.IndexDef.simple("age", { p: Person -> setOf(p.age) }, Person::class)
    /**
     * A note yields one index key per tag, so one document can sit under several keys.
     */
    private val byTag = IndexingUMN.IndexDef.simple("tag", { n: Note -> n.tags }, Note::class)

    @Test
    fun indexBuiltOverStoredDocumentsAndKeptInStep() {
        val store = newUMN()
        val ann = store.create(Person("Ann", 30))
        store.create(Note("not a person"))
        // The index is built here over Ann; the note is left out because byAge covers only Person.
        val umn = IndexingUMN(store, setOf(byAge))
        val index = umn.getIndex(byAge)
        assertEquals(setOf(ann), index.findAllIDs(For.Key(30)))
        val bo = umn.create(Person("Bo", 20))
        val cy = UUID.randomUUID()
        assertTrue(umn.create(Person("Cy", 40), cy))
        // A create with a taken ID returns false and leaves the index untouched, so Cy stays under
        // 40.
        assertFalse(umn.create(Person("Cy", 50), cy))
        umn.update(ann, Person("Ann", 20))
        // Ann moves to key 20 after Bo was put there and is listed after Bo; key 30 is left with
        // no entry, as the key sequence below shows.
        assertEquals(listOf(bo, ann, cy), index.getSequenceOfIDs(For.all()).toList())
        assertEquals(listOf(20, 40), index.keySequence(For.all()).toList())
        umn.delete(bo)
        // Deleting an unknown ID is accepted.
        umn.delete(UUID.randomUUID())
        assertEquals(mapOf(ann to Person("Ann", 20)), index.findAllDocs(For.Key(20)))
        assertEquals(2, index.size)
        assertEquals(setOf<UUID>(), index.findAllIDs(For.Key(50)))
        umn.close()
    }

    @Test
    fun droppedIndicesAreClearedAndInterruptedBuildsRedone() {
        val store = newUMN()
        val note = store.create(Note("n", setOf("x")))
        IndexingUMN(store, setOf(byAge, byTag))
        // interrupt the build of "tag": flag it unbuilt and leave junk behind
        store.openUtilityMap<String, Boolean>("INDEX_STATE").put("tag", false)
        store.openUtilityMap<String, Array<UUID>>("INDEX2_tag").put("junk", arrayOf(UUID.randomUUID()))
        val umn = IndexingUMN(store, setOf(byTag))
        assertEquals(listOf("x"), umn.getIndex(byTag).keySequence(For.all()).toList())
        assertEquals(note, umn.getIndex(byTag).findFirstID(For.all()))
        // byAge is absent from the second IndexingUMN, so its state entry is removed and its
        // INDEX2_age map emptied.
        assertEquals(listOf("tag"), store.openUtilityMap<String, Boolean>("INDEX_STATE").keyIterator().toList())
        assertTrue(store.openUtilityMap<Int, Array<UUID>>("INDEX2_age").isEmpty())
    }

    @Test
    fun queriesPagingAndCounts() {
        val umn = IndexingUMN(newUMN(), setOf(byAge, byTag))
        val ids = (1..5).map { umn.create(Person("p$it", it * 10)) }
        val shared = umn.create(Person("q", 30))
        val index = umn.getIndex<Int, Person, Person>("age")
        assertFalse(index.isEmpty)
        // Keys run 10 to 50 plus a second document at 30; the range 15..35 takes keys 20 and 30,
        // with ids[2] ahead of shared.
        assertEquals(listOf(ids[1], ids[2], shared), index.getSequenceOfIDs(For.KeyRange(15..35)).toList())
        // Set keys come back in key order whatever the order given, and the absent key 99 is
        // skipped.
        assertEquals(listOf(ids[0], ids[4]), index.getSequenceOfIDs(For.KeySet(50, 10, 99)).toList())
        assertEquals(ids[0], index.findFirstID(For.all()))
        assertEquals(ids[0] to Person("p1", 10), index.findFirstDoc(For.all()))
        assertEquals(ids[4], index.findLastID(For.all()))
        assertEquals(ids[2] to Person("p3", 30), index.findLastDoc(For.KeyRange(0..35)))
        assertEquals(ids[4], index.findLastID(For.KeySet(10, 50)))
        assertEquals(ids[1], index.findLastID(For.Key(20)))
        // A reversed range matches nothing.
        assertNull(index.findLastID(For.KeyRange(35..15)))
        // Pages are positions in the whole result sequence: positions 1..2 of ids[0], ids[1],
        // ids[2], shared and so on give ids[1] and ids[2].
        assertEquals(listOf(ids[1], ids[2]), index.findAllIDsPaged(For.all(), 1..2).toList())
        assertEquals(listOf(ids[2], shared), index.findAllDocsPaged(For.all(), 2..3).keys.toList())
        // Deleting past the index leaves ids[0] indexed under key 10; findAllDocsPaged skips it
        // since its document is gone, so positions 1..2 now give ids[2] and shared, while keyCount
        // below still counts key 10.
        umn.delegate.delete(ids[0])
        assertEquals(listOf(ids[2], shared), index.findAllDocsPaged(For.all(), 1..2).keys.toList())
        assertEquals(mapOf<UUID, Person>(), index.findAllDocsPaged(For.KeySet(), 0..2))
        assertEquals(2, index.getCount(For.Key(30)))
        // Keys 20, 30, 30 and 40 give 4.
        assertEquals(4, index.getCount(For.KeyRange(20..40)))
        assertEquals(0, index.getCount(For.KeyRange(40..20)))
        assertEquals(listOf(10, 50), index.keySequence(For.KeySet(10, 50, 60)).toList())
        assertEquals(listOf(20), index.keySequence(For.Key(20)).toList())
        assertEquals(5, index.keyCount())
        assertEquals(listOf(20, 30), index.keyPage(1..2))
        assertEquals(listOf(50, 40), index.keyPage(0..1, descending = true))
        // A descending page runs from the largest key and is clipped to the five keys: positions
        // 3..7 give 20 and 10.
        assertEquals(listOf(20, 10), index.keyPage(3..7, descending = true))
        assertEquals(listOf<Int>(), index.keyPage(6..7, descending = true))
        assertEquals(listOf(50, 40, 30, 20, 10), index.keyPagedList(2, descending = true))
        assertEquals(30, index.keyPagedList(2)[2])
        assertTrue(umn.getIndex(byTag).isEmpty)
    }

    @Test
    fun pagesOfAMultiKeyIndexHoldEachDocumentOnce() {
        val umn = IndexingUMN(newUMN(), setOf(byTag))
        listOf(setOf("a", "b"), setOf("a"), setOf("b"), setOf("a", "b"), setOf("b")).forEach { umn.create(Note("n", it)) }
        val index = umn.getIndex(byTag)
        val all = index.findAllIDs(For.all()).toList()
        // Of five notes, two sit under both tags; pages count documents, not index entries, so the
        // two pages together give each note once, in the order of findAllIDs.
        assertEquals(all, index.findAllIDsPaged(For.all(), 0..2).toList() + index.findAllIDsPaged(For.all(), 3..4))
        assertEquals(all, index.findAllDocsPaged(For.all(), 0..2).keys.toList() + index.findAllDocsPaged(For.all(), 3..4).keys)
    }

    @Test
    fun compositeKeysQueriedByPrefix() {
        val byNameAge = IndexingUMN.IndexDef.simple("nameAge", { p: Person -> setOf(CompositeKey(p.name, p.age)) }, Person::class)
        val umn = IndexingUMN(newUMN(), setOf(byNameAge))
        val ann1 = umn.create(Person("Ann", 30))
        val ann2 = umn.create(Person("Ann", 5))
        umn.create(Person("Bo", 1))
        umn.create(Person("Al", 99))
        val index = umn.getIndex(byNameAge)
        // CompositeKey("Ann")..CompositeKey.bound("Ann") covers every Ann key, ordered by age with
        // 5 before 30, and leaves out Al and Bo.
        assertEquals(listOf(ann2, ann1), index.getSequenceOfIDs(For.KeyRange(CompositeKey("Ann")..CompositeKey.bound("Ann"))).toList())
        assertEquals(ann1, index.findLastID(For.KeyRange(CompositeKey("Ann")..CompositeKey.bound("Ann"))))
    }
}
