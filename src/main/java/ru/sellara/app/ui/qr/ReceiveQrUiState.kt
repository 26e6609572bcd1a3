/*
 * Immutable snapshot of the receive-QR screen's inputs, payload, progress and error.
 */
package ru.sellara.app.ui.qr

data class ReceiveQrUiState(
    val amountInput: String = "",
    val comment: String = "",
    val payload: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
