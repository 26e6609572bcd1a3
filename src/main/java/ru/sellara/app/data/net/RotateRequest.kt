/*
 * Request body with an optional seed, serialized under the key client_seed.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RotateRequest(@SerialName("client_seed") val clientSeed: String? = null)
