package metadata

import kotlinx.serialization.Serializable

/**
 * The plugin's config file: one of client, server or standalone chooses the mode, and tableName
 * names the LevelDB folder of the server and standalone modes.
 */
@Serializable
class Config(
    val client: Boolean = false,
    val server: Boolean = false,
    val standalone: Boolean = true,
    val tableName: String = "metadata",
)
