/*
 * Checks MvstoreUMN on a file store and in memory, the delegate chain of wrapping UMNs, and the
 * deprecated InMemoryUMN. Documents must survive reopening, lookups of missing or wrongly typed
 * documents must fail as shown, and commit and facet must reach the MvstoreUMN through
 * AnnouncingUMN and IndexingUMN.
 */
package com.gitlab.galnora.umn.core

import java.io.File
import java.util.UUID
import org.h2.mvstore.MVStore
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class MvstoreUMNTest {
    @TempDir
    lateinit var dir: File

    private fun open(file: File) = MvstoreUMN(MVStore.open(file.path), JavaDocumentSerializer, TestResolver)

    @Test
    fun documentsOnAFileStoreSurviveReopening() {
        val file = File(dir, "umn.db")
        val id: UUID
        val fixedId = UUID.randomUUID()
        open(file).use { umn ->
            assertTrue(umn.isEmpty())
            id = umn.create(Person("Ann", 30))
            assertTrue(umn.create(Note("hi"), fixedId))
            assertFalse(umn.create(Note("other"), fixedId))
            assertEquals(Person("Ann", 30), umn.find(id, Person::class))
            // Each find decodes the stored bytes again, so two calls give equal but distinct
            // objects.
            assertNotSame(umn.find(id, Person::class), umn.find(id, Person::class))
            umn.update(id, Person("Ann", 31))
            umn.commit()
        }
        open(file).use { umn ->
            assertEquals(Person("Ann", 31), umn[id, Person::class])
            assertEquals(Note("hi"), umn[fixedId, Note::class])
            assertEquals(setOf(id, fixedId), umn.sequenceOfIDs.toSet())
            val serialized = umn.getSequenceOfSerializedDocs().toMap()
            assertArrayEquals(umn.findSerialized(id), serialized[id])
            // In the stored form a two-byte type ID precedes the serialized document: byte 1 holds
            // 0 for a Person and 1 for a Note.
            assertEquals(0, serialized[id]!![1].toInt())
            assertEquals(1, serialized[fixedId]!![1].toInt())
            umn.delete(id)
            assertFalse(umn.exists(id))
            assertTrue(umn.exists(fixedId))
        }
    }

    @Test
    fun missingDocuments() {
        newUMN().use { umn ->
            val id = UUID.randomUUID()
            assertNull(umn.find(id, Person::class))
            assertNull(umn.findSerialized(id))
            // The get operator throws where find returns null.
            assertThrows<IllegalArgumentException> { umn[id, Person::class] }
            assertThrows<IllegalArgumentException> { umn.update(id, Person("x", 1)) }
            umn.delete(id)
            val other = umn.create(Note("n"))
            // Finding a Note as a Person throws instead of returning null.
            assertThrows<ClassCastException> { umn.find(other, Person::class) }
            assertFalse(umn.isEmpty())
        }
    }

    @Test
    fun commitAndFacetFollowTheDelegateChain() {
        val file = File(dir, "chain.db")
        // With auto-commit disabled, only the commit passed down the chain can raise the store's
        // version.
        val store = MVStore.Builder().fileName(file.path).autoCommitDisabled().open()
        val mvstore = MvstoreUMN(store, JavaDocumentSerializer, TestResolver)
        val chain: UMN = AnnouncingUMN(IndexingUMN(mvstore, setOf())) {}
        assertSame(mvstore, chain.facet<MvstoreUMN>())
        assertSame(chain.delegate, chain.facet<IndexingUMN>())
        // The facet search goes only toward delegates, so from IndexingUMN it cannot reach the
        // AnnouncingUMN above it.
        assertThrows<IllegalArgumentException> { chain.delegate!!.facet<AnnouncingUMN>() }
        val version = store.currentVersion
        chain.create(Person("Bo", 2))
        chain.commit()
        assertTrue(store.currentVersion > version)
        chain.close()
    }

    @Suppress("DEPRECATION")
    @Test
    fun inMemoryUMNKeepsTheInstances() {
        InMemoryUMN(TestResolver, JavaDocumentSerializer).use { umn ->
            val person = Person("Cy", 3)
            val id = umn.create(person)
            // Unlike MvstoreUMN, InMemoryUMN returns the very instance created; its serialized
            // form still starts with the two-byte type ID, skipped by copyOfRange(2, ...).
            assertSame(person, umn.find(id, Person::class))
            val serialized = umn.findSerialized(id)!!
            assertEquals(person, JavaDocumentSerializer.deserialize(Person::class, serialized.copyOfRange(2, serialized.size)))
            assertFalse(umn.create(Person("Di", 4), id))
            umn.update(id, Person("Cy", 4))
            assertEquals(Person("Cy", 4), umn[id, Person::class])
            assertThrows<IllegalArgumentException> { umn.update(UUID.randomUUID(), person) }
            val map = umn.openUtilityMap<String, Int>("m")
            map.put("b", 2)
            map.put("a", 1)
            // Opening a map name again returns the same map object.
            assertSame(map, umn.openUtilityMap<String, Int>("m"))
            // The page 0..5 is clipped to the two keys.
            assertEquals(listOf("a", "b"), map.keyPage(0..5))
            assertEquals(listOf(1, 2), map.values().asSequence().toList())
            assertEquals("a", map.lowerKey("b"))
            umn.dropUtilityMap("m")
            // A dropped map reopens empty.
            assertTrue(umn.openUtilityMap<String, Int>("m").isEmpty())
            umn.delete(id)
            assertTrue(umn.isEmpty())
        }
    }
}
