package it.welridex.pulverization.crowd.common

import it.welridex.pulverization.core.CommunicationPayload as CorePayload
import kotlinx.serialization.Serializable

/**
 * What a device sends to its neighbours.
 *
 * @property deviceId The sender's id.
 * @property distances Map of names to their distance from the sender.
 */
@Serializable
data class CommunicationPayload(val deviceId: String, val distances: Map<String, Double>) : CorePayload
