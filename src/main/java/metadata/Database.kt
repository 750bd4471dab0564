/*
 * Keeps a list of strings under each name key in a LevelDB store and runs every read and write as
 * a task on one background thread. add and drop each decode the value, change the list, then
 * encode and put the whole value again. Since tasks run one at a time in submission order, these
 * read-modify-writes never overlap.
 */
package metadata

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import org.iq80.leveldb.DB
import org.iq80.leveldb.Options
import org.iq80.leveldb.ReadOptions
import org.iq80.leveldb.impl.Iq80DBFactory

// Each key holds an int count followed by length-prefixed UTF-8 strings.
class Database(dir: File, options: Options) {
    private val executor = Executors.newSingleThreadExecutor()
    private val database: DB = Iq80DBFactory.factory.open(dir, options)
    private val readOptions = ReadOptions()

    /**
     * Failures are printed here because the Future holding them is discarded; the thread then
     * moves on to the next task.
     */
    private fun submit(call: () -> Unit) {
        executor.submit(Runnable {
            try {
                call()
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        })
    }

    fun close() {
        // Closing goes through the queue so writes already submitted finish before the store
        // closes, and waits for it so the folder can be opened again at once.
        executor.submit(Runnable {
            database.close()
        }).get()
        executor.shutdown()
    }

    /**
     * The callback runs on the worker thread and only when the key exists; for a missing key it is
     * never called.
     */
    fun all(name: String, callback: (List<String>) -> Unit): Unit = submit {
        try {
            val bs = database.get(name.toByteArray(Charsets.UTF_8))
            if (bs != null) {
                val buf = ByteBuffer.wrap(bs)
                val list = ArrayList<String>()
                (0 until buf.int).forEach {
                    // An entry that fails to decode is left out instead of aborting the whole
                    // read.
                    runCatching {
                        ByteArray(buf.int).also { buf.get(it) }
                            .let { String(it, Charsets.UTF_8) }
                            .let(list::add)
                    }
                }
                callback(list)
            }

        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    fun drop(name: String, json: String): Unit = submit {
        try {
            val bs = database.get(name.toByteArray(Charsets.UTF_8))
            if (bs != null) {
                val buf = ByteBuffer.wrap(bs)
                val list = ArrayList<String>()
                (0 until buf.int).forEach {
                    runCatching {
                        ByteArray(buf.int).also { buf.get(it) }
                            .let { String(it, Charsets.UTF_8) }
                            .let(list::add)
                    }
                }
                // Removes only the first equal entry; if none matches, nothing is written.
                if (list.remove(json)) {
                    val toBytes = json.toByteArray(Charsets.UTF_8)
                    // The new size is the old size minus the string and its 4-byte prefix. A count
                    // plus "a" and "bc" is 4+5+6=15 bytes, and dropping "a" leaves 10.
                    val newBuf = ByteBuffer.allocate(bs.size - toBytes.size - Integer.BYTES)
                    newBuf.putInt(list.size)
                    list.forEach {
                        val jsonBytes = it.toByteArray(Charsets.UTF_8)
                        newBuf
                            .putInt(jsonBytes.size)
                            .put(jsonBytes)
                    }
                    database.put(name.toByteArray(Charsets.UTF_8), newBuf.array())
                }
            }

        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    fun add(name: String, json: String): Unit = submit {
        try {
            val read = database.get(name.toByteArray(Charsets.UTF_8))
            val list = ArrayList<String>()
            if (read != null) {
                val buf = ByteBuffer.wrap(read)
                (0 until buf.int).forEach {
                    runCatching {
                        ByteArray(buf.int)
                            .also { buf.get(it) }
                            .let { String(it, Charsets.UTF_8) }
                            .let(list::add)
                    }
                }
            }
            // A string that is already present leaves the stored value untouched.
            if (!list.contains(json)) {
                list.add(json)
                val toBytes = json.toByteArray(Charsets.UTF_8)
                // With no value yet, 4 bytes stand for the count, so adding "ab" to an absent key
                // gives 4+2+4=10 bytes.
                val newBuf = ByteBuffer.allocate((read?.size ?: Integer.BYTES) + toBytes.size + Integer.BYTES)
                newBuf.putInt(list.size)
                list.forEach {
                    val jsonBytes = it.toByteArray(Charsets.UTF_8)
                    newBuf
                        .putInt(jsonBytes.size)
                        .put(jsonBytes)
                }
                database.put(name.toByteArray(Charsets.UTF_8), newBuf.array())
            }

        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

}
