/*
 * Turns any failure from a server call into one exception type that carries an error code, a
 * message, details and the HTTP status. The companion's from() handles HTTP errors by parsing the
 * error body as ErrorDto, with a fallback code derived from the status. I/O errors become the
 * network code, and anything else becomes unknown. isRetryable compares the code against a fixed
 * set.
 */
package ru.sellara.app.data.net

import java.io.IOException
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Типизированная ошибка API: код ошибки, сообщение, детали и HTTP-код.
 */
class ApiException(
    val code: String,
    override val message: String,
    val details: Map<String, String> = emptyMap(),
    val httpCode: Int = 0,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /** Код ошибки допускает повтор запроса. */
    val isRetryable: Boolean get() = code in RETRYABLE

    companion object {
        const val INSUFFICIENT_FUNDS = "insufficient_funds"
        const val OPERATION_RUNNING = "operation_in_progress"
        const val QR_ALREADY_USED = "qr_already_used"
        const val OUTBOUND_LOCKED = "outbound_locked"
        const val LIMIT_EXCEEDED = "limit_exceeded"
        const val CARD_NOT_FOUND = "card_not_found"
        const val CONCURRENT = "concurrent_modification"
        const val NETWORK = "network"
        const val UNAUTHORIZED = "unauthorized"
        const val NOT_FOUND = "not_found"

        /**
         * Only these three codes count as retryable, so fallback codes such as http_500 are never
         * retried.
         */
        private val RETRYABLE = setOf(NETWORK, CONCURRENT, OPERATION_RUNNING)

        /**
         * Unknown keys are ignored, so extra fields the server adds do not make the error body
         * fail to parse.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Нормализует любое исключение (сеть/HTTP/сериализация) в ApiException. */
        fun from(t: Throwable): ApiException = when (t) {
            is ApiException -> t
            is HttpException -> {
                // A missing body or any read or parse failure gives a null dto, so every field
                // below uses its fallback.
                val dto = runCatching {
                    t.response()?.errorBody()?.string()?.let {
                        json.decodeFromString(ErrorDto.serializer(), it)
                    }
                }.getOrNull()
                ApiException(
                    code = dto?.error ?: httpFallbackCode(t.code()),
                    message = dto?.message ?: "Сервер вернул ошибку ${t.code()}",
                    details = dto?.details ?: emptyMap(),
                    httpCode = t.code(),
                    cause = t,
                )
            }
            is IOException -> ApiException(
                code = NETWORK,
                message = "Нет связи с сервером. Проверьте интернет",
                cause = t,
            )
            else -> ApiException("unknown", t.message ?: "Неизвестная ошибка", cause = t)
        }

        /**
         * For example, 403 gives unauthorized, 404 gives not_found, and 500 gives http_500.
         */
        private fun httpFallbackCode(http: Int) = when (http) {
            401, 403 -> UNAUTHORIZED
            404 -> NOT_FOUND
            else -> "http_$http"
        }
    }
}
