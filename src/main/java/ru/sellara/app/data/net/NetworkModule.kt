package ru.sellara.app.data.net

import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.sellara.app.data.repo.SessionStore

/**
 * HTTP-стек: OkHttp с [AuthInterceptor] и одним обновлением токенов на 401, Retrofit с
 * kotlinx.serialization. [debug] пока ни на что не влияет: логирующего интерцептора в сборке нет.
 */
object NetworkModule {
    private val jsonType = "application/json".toMediaType()

    /**
     * Unknown fields in replies are skipped; defaults are not encoded, so null optional fields are
     * left out of request bodies.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun retrofit(
        baseUrl: String,
        store: SessionStore,
        appVersion: String,
        debug: Boolean,
        onExpired: () -> Unit,
    ): Retrofit {
        // The refresh call goes through this plain client, so it never re-enters the authenticator.
        val plain = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor({ store.accessToken }, store.deviceId, appVersion))
            .build()
        val refreshUrl = baseUrl.toHttpUrl().resolve("auth/refresh")!!
        val client = plain.newBuilder()
            .authenticator(Authenticator { _, response ->
                val request = response.request
                // auth/* calls answer 401 for bad credentials, and a request already retried once
                // gets no second refresh: the 401 reaches the caller.
                if (request.url.encodedPath.contains("/auth/") || response.priorResponse != null) {
                    return@Authenticator null
                }
                synchronized(store) {
                    // Another call may have refreshed while this one waited: retry with its token.
                    val current = store.accessToken
                    if (current != null && request.header("Authorization") != "Bearer $current") {
                        return@Authenticator request.newBuilder().header("Authorization", "Bearer $current").build()
                    }
                    val refreshToken = store.refreshToken ?: return@Authenticator null
                    val body = json.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken))
                        .toRequestBody(jsonType)
                    // A network failure here fails the call itself and keeps the session.
                    val tokens = plain.newCall(Request.Builder().url(refreshUrl).post(body).build())
                        .execute()
                        .use { r ->
                            if (!r.isSuccessful) null
                            else json.decodeFromString(RefreshResponse.serializer(), r.body!!.string()).tokens
                        }
                    if (tokens == null) {
                        // The refresh token was refused: the session is over.
                        store.clear()
                        onExpired()
                        return@Authenticator null
                    }
                    store.save(tokens.accessToken, tokens.refreshToken)
                    request.newBuilder().header("Authorization", "Bearer ${tokens.accessToken}").build()
                }
            })
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory(jsonType))
            .build()
    }

    fun api(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)
}
