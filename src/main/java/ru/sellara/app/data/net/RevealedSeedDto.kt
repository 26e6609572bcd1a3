/*
 * Holds a revealed server seed together with its hash and the client seed, read from snake_case
 * keys.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing rounds key decodes as 0 and a missing revealed_at key as null, while the three seed
 * fields are required.
 */
@Serializable
data class RevealedSeedDto(
    @SerialName("server_seed") val serverSeed: String,
    @SerialName("server_seed_hash") val serverSeedHash: String,
    @SerialName("client_seed") val clientSeed: String,
    val rounds: Int = 0,
    @SerialName("revealed_at") val revealedAt: String? = null,
)
