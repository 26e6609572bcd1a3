/*
 * Request body with one string, serialized under the JSON key client_seed.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientSeedRequest(@SerialName("client_seed") val clientSeed: String)
