/*
 * Drives MVStoreGlobalLog over an in-memory MVStore: creating, updating, listing and deleting
 * users, clients that log in with username and password, the callbacks for received records, adds
 * and user deletion, two replicas syncing through it, and the append helper on MVStore maps. A
 * client must be started before it can add, and it hands records to its receiver from the rewind
 * position it was given. JUnit builds a new test instance for each test method by default, so each
 * test gets its own log and its own users.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.JavaDocumentSerializer
import com.gitlab.galnora.umn.core.newUMN
import org.h2.mvstore.MVStore
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MVStoreGlobalLogTest {
    private val globalLog = MVStoreGlobalLog(MVStore.open(null))

    @Test
    fun usersClientsAndLogs() {
        globalLog.createOrUpdateUser("ann", "secret")
        globalLog.createOrUpdateUser("bo", "pw")
        globalLog.createOrUpdateUser("bo", "new")
        assertEquals(listOf("ann", "bo"), globalLog.listUsers())
        // The entry stored for bo doesn't contain the new password as it was given.
        assertFalse(globalLog.users["bo"]!!.contains("new"))

        val received = mutableListOf<ByteArray?>()
        var added = 0
        var deleted = false
        val client = globalLog.newClient("ann", "secret") as MVStoreGlobalLogClient
        client.setReceiverCallback(0) { received += it }
        client.setAddCallback { added++ }
        client.setUserDeletedCallback { deleted = true }
        client.start()
        assertThrows<IllegalStateException> { client.start() }
        client.addAsync(byteArrayOf(1))
        client.addAsync(byteArrayOf(2))
        // No waiting happens between the adds and this check, so each add has already reached the
        // receiver callback when addAsync returns.
        assertEquals(listOf(listOf<Byte>(1), listOf<Byte>(2)), received.map { it!!.toList() })
        assertEquals(2, added)
        // Sizes are counted per user: ann has her two records, and bo is listed with 0 although
        // nothing was ever added for him.
        assertEquals(mapOf("ann" to 2L, "bo" to 0L), globalLog.getLogSizes())
        assertEquals(1, globalLog.getActiveClientCount())

        // a late client replays from its rewind position
        val late = mutableListOf<ByteArray?>()
        // A rewind of 1 skips index 0, so the late client replays only the second record, byte 2.
        globalLog.newClient("ann", "secret").apply { setReceiverCallback(1) { late += it }; start() }
        assertEquals(listOf<Byte>(2), late.single()!!.toList())

        // Deleting the user calls the user-deleted callback and stops both of her started clients,
        // which is why the active count then drops from two to 0.
        globalLog.deleteUser("ann")
        assertTrue(deleted)
        assertFalse(client.isStarted)
        assertEquals(0, globalLog.getActiveClientCount())
        globalLog.deleteAllUsers()
        assertEquals(listOf<String>(), globalLog.listUsers())
        globalLog.close()
    }

    @Test
    fun wrongCredentialsAreRefused() {
        globalLog.createOrUpdateUser("ann", "secret")
        // A wrong password and an unknown user are both refused at start, not at newClient.
        assertThrows<InvalidUsernamePasswordException> { globalLog.newClient("ann", "wrong").start() }
        assertThrows<InvalidUsernamePasswordException> { globalLog.newClient("nobody", "secret").start() }
        // The credentials are right, but addAsync before start is refused.
        assertThrows<IllegalStateException> { globalLog.newClient("ann", "secret").addAsync(byteArrayOf(1)) }
        // Through a syncing UMN the same refusal ends in SyncerStatus.Failed, and the test waits
        // for that status.
        val syncing = newUMN().syncing({ globalLog.newClient("ann", "wrong") }, JavaDocumentSerializer, autoStart = true)
        waitUntil { syncing.syncer.status is SyncerStatus.Failed }
        syncing.close()
    }

    @Test
    fun replicasConvergeThroughIt() {
        globalLog.createOrUpdateUser("ann", "secret")
        val a = newUMN().syncing({ globalLog.newClient("ann", "secret") }, JavaDocumentSerializer, autoStart = true)
        val b = newUMN().syncing({ globalLog.newClient("ann", "secret") }, JavaDocumentSerializer, autoStart = true)
        assertConverge(a, b)
        a.close()
        b.close()
    }

    @Test
    fun appendTakesTheFirstFreeKey() {
        val map = globalLog.db.openMap<Long, String>("m")
        // append returns the key after the highest one present: 0 on an empty map, and 6 once key
        // 5 exists, so the gap from 1 to 4 stays empty.
        assertEquals(0, map.append("a"))
        map[5] = "b"
        assertEquals(6, map.append("c"))
    }
}
