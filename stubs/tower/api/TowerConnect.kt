// Stand-in for the tower network plugin: one connection over loopback TCP on the port given by
// the system property tower.port, carrying one packet per line as "channel<TAB>json".
package tower.api

import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import pluginloader.api.LoaderPlugin

internal fun towerPort(): Int = Integer.getInteger("tower.port", 7530)

class TowerConnect internal constructor(plugin: LoaderPlugin, private val socket: Socket) {
    private val writer = socket.getOutputStream().bufferedWriter()
    private val senders = ConcurrentHashMap<KClass<*>, Pair<String, KSerializer<Packet>>>()
    private val readers = ConcurrentHashMap<String, (String) -> Unit>()

    /**
     * Connects to the tower server on this machine.
     */
    constructor(plugin: LoaderPlugin) : this(plugin, Socket(InetAddress.getLoopbackAddress(), towerPort())) {
        read {}
    }

    init {
        plugin.unloadHandler(socket::close)
    }

    fun old_O3VZCoo(): TowerConnect = this

    /**
     * Packets of type are sent on channel; those that arrive on it are handed to handler through
     * plugin.task.
     */
    fun <T : Packet> register(channel: String, plugin: LoaderPlugin, type: KClass<T>, serializer: KSerializer<T>, handler: (T) -> Unit = {}) {
        @Suppress("UNCHECKED_CAST")
        senders[type] = channel to serializer as KSerializer<Packet>
        readers[channel] = { json ->
            val packet = Json.decodeFromString(serializer, json)
            plugin.task { handler(packet) }
        }
    }

    fun send(packet: Packet) {
        val (channel, serializer) = senders.getValue(packet::class)
        val line = channel + "\t" + Json.encodeToString(serializer, packet) + "\n"
        synchronized(writer) {
            writer.write(line)
            writer.flush()
        }
    }

    /**
     * Reads on a daemon thread until the connection closes, then calls closed.
     */
    internal fun read(closed: () -> Unit) {
        thread(isDaemon = true) {
            runCatching {
                socket.getInputStream().bufferedReader().forEachLine {
                    val (channel, json) = it.split('\t', limit = 2)
                    readers[channel]?.invoke(json)
                }
            }
            closed()
        }
    }
}
