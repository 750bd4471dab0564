/*
 * A serializable packet pairing a name with a data string.
 */
package metadata

import kotlinx.serialization.Serializable
import tower.api.Packet

@Serializable
class Push(
    val name: String,
    val data: String,
) : Packet
