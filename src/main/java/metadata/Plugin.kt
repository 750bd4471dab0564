/*
 * Shares named sets of JSON-encoded metadata values between plugins in one of three modes, chosen
 * by config. A client forwards each push and drop over a tower connection and applies what the
 * server sends back. A server keeps values in a Database opened with LevelDB options and relays
 * each push and drop to every connection. Standalone mode keeps values locally without networking.
 * load must assign get before any metadata() call.
 */
package metadata

import configs.Conf
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.iq80.leveldb.Options
import pluginloader.api.Load
import pluginloader.api.LoaderPlugin
import tower.api.TowerConnect
import tower.api.TowerServer

/**
 * Delegates to the mode-specific get, so this fails if load has not yet run; the storage name
 * defaults to the calling plugin's name.
 */
fun <H> LoaderPlugin.metadata(serializer: KSerializer<H>, pull:(H) -> Unit, drop:(H) -> Unit, name: String = this.name): MetadataStorage<H> {
    return get(serializer, pull, drop, this, name)
}

@Conf
var config = Config()

/**
 * Left unassigned when none of the three config flags is set, and any later metadata() call then
 * throws.
 */
private lateinit var get: MetadataGet

@Load
fun load(plugin: LoaderPlugin) {
    // Flags are tested in the order client, server, standalone, and the first true one decides the
    // mode.
    if (config.client) {
        // Keyed by storage name; an incoming Push or Drop whose name has no entry is ignored, and
        // registering the same name again replaces the earlier handler.
        val pushListeners = HashMap<String, (String) -> Unit>()
        val dropListeners = HashMap<String, (String) -> Unit>()
        val towerConnect = TowerConnect(plugin)!!
        towerConnect
            .old_O3VZCoo()
            .register("${plugin.name}.${Push::class.java.name}", plugin, Push::class, Push.serializer(), {
                pushListeners[it.name]?.invoke(it.data)
            })
        towerConnect
            .old_O3VZCoo()
            .register("${plugin.name}.${Drop::class.java.name}", plugin, Drop::class, Drop.serializer(), {
                dropListeners[it.name]?.invoke(it.data)
            })
        // Registered without a handler because the client only sends All requests.
        towerConnect
            .old_O3VZCoo()
            .register("${plugin.name}.${All::class.java.name}", plugin, All::class, All.serializer())
        get = object : MetadataGet {
            override fun <T> invoke(kSerializer: KSerializer<T>, pull: (T) -> Unit, drop: (T) -> Unit, plugin: LoaderPlugin, name: String): MetadataStorage<T> {
                // Handlers are stored before All is sent, so the Push replies that replay stored
                // values find a listener.
                pushListeners[name] = {
                    pull(Json.decodeFromString(kSerializer, it))
                }
                dropListeners[name] = {
                    drop(Json.decodeFromString(kSerializer, it))
                }
                // Removes this name's listeners on unload so later messages for it are dropped.
                plugin.unloadHandler {
                    pushListeners.remove(name)
                    dropListeners.remove(name)
                }
                // Asks the server to replay every stored value under this name as individual Push
                // messages.
                towerConnect.send(All(name))
                return object : MetadataStorage<T> {
                    override fun push(data: T) {
                        // pull is not called here; the value comes back only when the server
                        // relays this Push.
                        towerConnect.send(Push(name, Json.encodeToString(kSerializer, data)))
                    }

                    override fun drop(data: T) {
                        towerConnect.send(Drop(name, Json.encodeToString(kSerializer, data)))
                    }

                }
            }
        }
    } else if (config.server) {
        val file = File(config.tableName)
        val options = Options().createIfMissing(true)
        val db = Database(file, options)
        plugin.unloadHandler {
            db.close()
        }
        val towerServer = TowerServer(plugin)!!
        towerServer.onInit(plugin) { _, towerConnect ->
            towerConnect.old_O3VZCoo().register("${plugin.name}.${Push::class.java.name}", plugin, Push::class, Push.serializer(), {
                // Relays to every connection in the server's map before the value is persisted.
                for (value in towerServer.map.values) {
                    value.send(it)
                }
                db.add(it.name, it.data)
            })
            towerConnect.old_O3VZCoo().register("${plugin.name}.${Drop::class.java.name}", plugin, Drop::class, Drop.serializer(), {
                for (value in towerServer.map.values) {
                    value.send(it)
                }
                db.drop(it.name, it.data)
            })
            // Replays stored values only to the connection that asked.
            towerConnect.old_O3VZCoo().register("${plugin.name}.${All::class.java.name}", plugin, All::class, All.serializer(), {
                db.all(it.name) { list ->
                    for (item in list) {
                        towerConnect.send(Push(it.name, item))
                    }
                }
            })
        }
        get = object : MetadataGet {
            override fun <T> invoke(kSerializer: KSerializer<T>, pull: (T) -> Unit, drop: (T) -> Unit, plugin: LoaderPlugin, name: String): MetadataStorage<T> {
                // Stored values are replayed through pull inside plugin.task, so the storage may
                // be returned before they arrive.
                db.all(name) {
                    plugin.task {
                        for (item in it) {
                            pull(Json.decodeFromString(kSerializer, item))
                        }
                    }
                }
                return MetadataStorageImpl(kSerializer, db, name, pull, drop)
            }
        }
    } else if (config.standalone) {
        val file = File(config.tableName)
        val options = Options().createIfMissing(true)
        val db = Database(file, options)
        plugin.unloadHandler {
            db.close()
        }
        // Same as server mode, without the tower listeners.
        get = object : MetadataGet {
            override fun <T> invoke(kSerializer: KSerializer<T>, pull: (T) -> Unit, drop: (T) -> Unit, plugin: LoaderPlugin, name: String): MetadataStorage<T> {
                db.all(name) {
                    plugin.task {
                        for (item in it) {
                            pull(Json.decodeFromString(kSerializer, item))
                        }
                    }
                }
                return MetadataStorageImpl(kSerializer, db, name, pull, drop)
            }
        }
    }
}
