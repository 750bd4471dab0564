// Stand-in for the plugin loader's plugin handle: a name, a main thread and unload handlers.
package pluginloader.api

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class LoaderPlugin(val name: String) {
    private val mainThread = Executors.newSingleThreadExecutor()
    private val unloadHandlers = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Runs tasks one after another on the plugin's main thread; a failing task is printed.
     */
    fun task(task: () -> Unit) = mainThread.execute(task)

    fun unloadHandler(handler: () -> Unit) {
        unloadHandlers.add(handler)
    }

    /**
     * The host's part: runs the unload handlers, then stops the main thread once its tasks finish.
     */
    fun unload() {
        unloadHandlers.forEach { it() }
        mainThread.shutdown()
    }
}
