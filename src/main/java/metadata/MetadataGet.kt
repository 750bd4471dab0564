/*
 * Given a serializer, two callbacks, a plugin and a name, builds a MetadataStorage of T values.
 */
package metadata

import kotlinx.serialization.KSerializer
import pluginloader.api.LoaderPlugin

interface MetadataGet {
    operator fun <T>invoke(
        kSerializer: KSerializer<T>,
        pull: (T) -> Unit,
        drop: (T) -> Unit,
        plugin: LoaderPlugin,
        name: String
    ): MetadataStorage<T>
}
