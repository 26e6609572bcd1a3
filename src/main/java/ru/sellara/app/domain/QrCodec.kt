/*
 * Decodes a scanned QR string into a QrPayload and checks it in a fixed order: JSON shape, then
 * type, then version, then expiry. The first failed check is returned as a QrParseResult.Error
 * carrying its reason. errorMessage turns each of those reasons into a user-facing text; it must
 * cover every Reason value.
 */
package ru.sellara.app.domain

import kotlinx.serialization.json.Json

/**
 * Разбор содержимого QR.
 */
object QrCodec {

    /**
     * Unknown keys are ignored, so payloads with extra fields still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** JSON-разбор, затем проверка типа, версии и срока действия. */
    fun parse(raw: String, nowSeconds: Long = System.currentTimeMillis() / 1000): QrParseResult {
        val payload = runCatching { json.decodeFromString<QrPayload>(raw) }.getOrNull()
            ?: return QrParseResult.Error(QrParseResult.Reason.NOT_JSON)
        if (payload.type != QrPayload.TYPE) {
            return QrParseResult.Error(QrParseResult.Reason.FOREIGN_CODE)
        }
        if (payload.version > QrPayload.VERSION) {
            return QrParseResult.Error(QrParseResult.Reason.VERSION_TOO_NEW)
        }
        val expiresAt = payload.expiresAt
        // A missing expiresAt means no expiry; for example, expiresAt 100 with nowSeconds 101
        // fails.
        if (expiresAt != null && expiresAt < nowSeconds) {
            return QrParseResult.Error(QrParseResult.Reason.EXPIRED)
        }
        return QrParseResult.Ok(payload)
    }

    /** Текст ошибки для пользователя. */
    fun errorMessage(reason: QrParseResult.Reason): String = when (reason) {
        QrParseResult.Reason.NOT_JSON ->
            "Код не распознан"
        QrParseResult.Reason.FOREIGN_CODE ->
            "Это не QR-код КРИПТОРУБЛЯ"
        QrParseResult.Reason.VERSION_TOO_NEW ->
            "Обновите приложение, чтобы оплатить этот код"
        QrParseResult.Reason.EXPIRED ->
            "Срок действия QR-кода истёк"
    }
}
