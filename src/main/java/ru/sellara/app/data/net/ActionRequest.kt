/*
 * Request body holding a single action string, serialized with kotlinx.serialization.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

@Serializable data class ActionRequest(val action: String)
