/*
 * Holds server seed hash, client seed and nonce; absent JSON keys decode as empty strings or zero.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoundFairDto(
    @SerialName("server_seed_hash") val serverSeedHash: String = "",
    @SerialName("client_seed") val clientSeed: String = "",
    val nonce: Int = 0,
)
