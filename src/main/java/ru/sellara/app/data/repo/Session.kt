/*
 * Signed-in user; outbound lock defaults to unlocked, with no time.
 */
package ru.sellara.app.data.repo

data class Session(
    val displayName: String,
    val phone: String,
    val outboundLocked: Boolean = false,
    val outboundUnlocksAt: String? = null,
)
