// The start: does the host's part for the metadata plugin and one caller plugin that pushes and
// drops the entries typed on standard input.
package example

import java.io.File
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import metadata.Config
import metadata.config
import metadata.load
import metadata.metadata
import pluginloader.api.LoaderPlugin

fun main(args: Array<String>) {
    // With no argument the default Config is used, which selects standalone mode.
    config = args.firstOrNull()?.let { Json.decodeFromString(Config.serializer(), File(it).readText()) } ?: Config()
    val plugin = LoaderPlugin("metadata").also(::load)
    val caller = LoaderPlugin("example")
    val storage = caller.metadata(String.serializer(), { println("pull $it") }, { println("drop $it") })
    // readLine gives null at end of input, which ends the loop; lines starting with neither word
    // are ignored.
    generateSequence(::readLine).forEach {
        when {
            it.startsWith("push ") -> storage.push(it.removePrefix("push "))
            it.startsWith("drop ") -> storage.drop(it.removePrefix("drop "))
        }
    }
    caller.unload()
    plugin.unload()
}
