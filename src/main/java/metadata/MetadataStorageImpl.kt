/*
 * Keeps T values as JSON text in the Database list for name; push and drop run their callback at
 * once, then only queue the stored change.
 */
package metadata

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal class MetadataStorageImpl<T>(
    val serializer: KSerializer<T>,
    val db: Database,
    val name: String,
    val pull: (T) -> Unit,
    val dropOther: (T) -> Unit,
) : MetadataStorage<T> {

    override fun push(data: T) {
        pull(data)
        db.add(name, Json.encodeToString(serializer, data))
    }

    override fun drop(data: T) {
        dropOther(data)
        db.drop(name, Json.encodeToString(serializer, data))
    }
}
