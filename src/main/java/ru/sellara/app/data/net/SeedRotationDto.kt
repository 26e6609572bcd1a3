package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

/** Раскрытый seed и активная пара. */
@Serializable
data class SeedRotationDto(
    val revealed: RevealedSeedDto,
    val active: RoundFairDto,
)
