package metadata

import kotlinx.serialization.Serializable
import tower.api.Packet

/**
 * Asks for every entry stored under the name, as a packet.
 */
@Serializable
class All(
    val name: String,
) : Packet
