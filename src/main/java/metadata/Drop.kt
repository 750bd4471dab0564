package metadata

import kotlinx.serialization.Serializable
import tower.api.Packet

/**
 * Removes one entry, given by its name and its encoded data, as a packet.
 */
@Serializable
class Drop(
    val name: String,
    val data: String,
) : Packet
