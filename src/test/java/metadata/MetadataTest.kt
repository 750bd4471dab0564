/*
 * Tests the metadata plugin in standalone mode, in server mode with two clients, and its Database
 * class directly. Each plugin test sets the shared config before calling load, and callbacks that
 * may arrive later are gathered in blocking queues read with a timeout.
 */
package metadata

import java.io.File
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.builtins.serializer
import org.iq80.leveldb.Options
import org.junit.jupiter.api.io.TempDir
import pluginloader.api.LoaderPlugin

class MetadataTest {
    @TempDir
    lateinit var dir: Path

    /**
     * poll returns null after 10 seconds, so a missing callback fails the following assertEquals
     * instead of hanging the test.
     */
    private fun <T> LinkedBlockingQueue<T>.next() = poll(10, TimeUnit.SECONDS)

    @Test
    fun standaloneKeepsEntriesAcrossRestart() {
        // The table lives in the per-test temporary folder, so each run starts empty.
        config = Config(tableName = dir.resolve("db").toString())
        val first = LoaderPlugin("metadata").also(::load)
        val caller = LoaderPlugin("caller")
        val calls = ArrayList<String>()
        val storage = caller.metadata(String.serializer(), { calls.add("pull $it") }, { calls.add("drop $it") })
        storage.push("a")
        storage.push("b")
        storage.drop("a")
        assertEquals(listOf("pull a", "pull b", "drop a"), calls)
        first.unload()

        // A fresh plugin on the same folder must pull b first, so the drop of a was kept across
        // the restart.
        val again = LoaderPlugin("metadata").also(::load)
        val pulled = LinkedBlockingQueue<String>()
        caller.metadata(String.serializer(), pulled::add, {})
        assertEquals("b", pulled.next())
        caller.unload()
        again.unload()
    }

    @Test
    fun serverRelaysToEveryClient() {
        // Binding port 0 picks a free port, which is then closed and passed to every server and
        // client in this test.
        System.setProperty("tower.port", ServerSocket(0).use { it.localPort }.toString())
        config = Config(server = true, tableName = dir.resolve("db").toString())
        val server = LoaderPlugin("metadata").also(::load)
        config = Config(client = true)
        val client = LoaderPlugin("metadata").also(::load)
        val caller = LoaderPlugin("caller")
        val pulled = LinkedBlockingQueue<String>()
        val dropped = LinkedBlockingQueue<String>()
        val storage = caller.metadata(String.serializer(), pulled::add, dropped::add)
        // The second client's subscription must also receive a, so a push is relayed past the
        // storage that sent it.
        val otherClient = LoaderPlugin("metadata").also(::load)
        val otherPulled = LinkedBlockingQueue<String>()
        caller.metadata(String.serializer(), otherPulled::add, {})
        storage.push("a")
        assertEquals("a", pulled.next())
        assertEquals("a", otherPulled.next())
        storage.drop("a")
        assertEquals("a", dropped.next())
        storage.push("b")
        assertEquals("b", pulled.next())

        val stored = LinkedBlockingQueue<String>()
        // A new subscription after the drop and the second push must get b first.
        caller.metadata(String.serializer(), stored::add, {})
        assertEquals("b", stored.next())
        caller.unload()
        client.unload()
        otherClient.unload()
        server.unload()
    }

    @Test
    fun databaseStoresEachEntryOnce() {
        val db = Database(File(dir.toFile(), "db"), Options().createIfMissing(true))
        val lists = LinkedBlockingQueue<List<String>>()
        db.add("x", "a")
        // The repeated add of a is stored once, so the first list read is [a, b].
        db.add("x", "a")
        db.add("x", "b")
        db.all("x", lists::add)
        db.drop("x", "a")
        // Dropping c, which was never added, leaves the list unchanged.
        db.drop("x", "c")
        db.all("x", lists::add)
        // all on an unknown name never calls back; otherwise the third list read would be [called]
        // instead of [b].
        db.all("never") { lists.add(listOf("called")) }
        db.all("x", lists::add)
        assertEquals(listOf("a", "b"), lists.next())
        assertEquals(listOf("b"), lists.next())
        assertEquals(listOf("b"), lists.next())
        db.close()
    }
}
