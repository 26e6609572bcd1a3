/*
 * Serializes to a JSON body holding a single integer field named days.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SelfExcludeRequest(
    val days: Int,
)
