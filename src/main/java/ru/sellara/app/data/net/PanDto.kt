package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

/** Card PAN returned by the server. */
@Serializable
data class PanDto(val pan: String)
