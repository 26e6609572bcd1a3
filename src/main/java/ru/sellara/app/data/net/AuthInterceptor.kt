/*
 * Rewrites each outgoing request to carry Accept, device and version headers, plus a bearer token
 * when one is available, then passes it down the chain.
 */
package ru.sellara.app.data.net

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Интерцептор бэкенда: Authorization при наличии токена и обязательные заголовки бэка —
 * X-Device-Id и X-App-Version.
 */
class AuthInterceptor(
    private val tokenProvider: () -> String?,
    private val deviceId: String,
    private val appVersion: String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces same-named values. tokenProvider runs per request, so a new token
        // applies at once. A null token leaves the original request's Authorization header as it
        // was.
        val req = chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("X-Device-Id", deviceId)
            .header("X-App-Version", appVersion)
            .apply { tokenProvider()?.let { header("Authorization", "Bearer $it") } }
            .build()
        return chain.proceed(req)
    }
}
