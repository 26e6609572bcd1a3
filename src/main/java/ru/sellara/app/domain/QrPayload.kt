/*
 * Holds a serializable QR payload with short JSON keys; version and type default to the companion
 * constants, and the optional amount string is parsed into Money on demand.
 */
package ru.sellara.app.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Формат QR Крипторубля.
 */
@Serializable
data class QrPayload(
    @SerialName("v") val version: Int = VERSION,
    @SerialName("t") val type: String = TYPE,
    @SerialName("id") val qrId: String,
    @SerialName("acc") val payeeAccountId: String,
    @SerialName("nm") val payeeName: String = "",
    @SerialName("amt") val amount: String? = null,
    @SerialName("cmt") val comment: String? = null,
    @SerialName("exp") val expiresAt: Long? = null,
    @SerialName("sig") val signature: String = "",
) {
    /**
     * Reparsed on every access.
     */
    val money: Money? get() = Money.parse(amount)
    /**
     * Only null counts as open; an empty string does not.
     */
    fun isOpenAmount(): Boolean = amount == null

    companion object {
        const val TYPE = "kr.pay"
        const val VERSION = 1
    }
}
