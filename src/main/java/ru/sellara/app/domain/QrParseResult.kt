/*
 * The result of QrCodec.parse: either the payload or one failure reason.
 */
package ru.sellara.app.domain

sealed interface QrParseResult {
    data class Ok(val payload: QrPayload) : QrParseResult
    data class Error(val reason: Reason) : QrParseResult

    enum class Reason { NOT_JSON, FOREIGN_CODE, VERSION_TOO_NEW, EXPIRED }
}
