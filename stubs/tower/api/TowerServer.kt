// Stand-in for the tower network plugin: the server that TowerConnect clients reach over loopback
// TCP on the port given by the system property tower.port.
package tower.api

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import pluginloader.api.LoaderPlugin

class TowerServer(plugin: LoaderPlugin) {
    /**
     * The connected clients, by remote address.
     */
    val map = ConcurrentHashMap<String, TowerConnect>()
    private val inits = CopyOnWriteArrayList<(String, TowerConnect) -> Unit>()
    private val serverSocket = ServerSocket(towerPort(), 50, InetAddress.getLoopbackAddress())

    init {
        plugin.unloadHandler(serverSocket::close)
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { serverSocket.accept() }.getOrNull() ?: break
                val name = socket.remoteSocketAddress.toString()
                val connect = TowerConnect(plugin, socket)
                inits.forEach { it(name, connect) }
                map[name] = connect
                connect.read { map.remove(name) }
            }
        }
    }

    /**
     * Runs init on every new connection before anything is read from it.
     */
    fun onInit(plugin: LoaderPlugin, init: (String, TowerConnect) -> Unit) {
        inits.add(init)
    }
}
