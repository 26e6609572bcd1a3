/*
 * Wraps registration, login and logout as suspend calls on the IO dispatcher that exchange
 * credentials with ApiService and keep the returned tokens in SessionStore. Any failure during
 * register or login, including saving tokens, is rethrown through ApiException.from. Logout does
 * not raise an error when the server call fails.
 */
package ru.sellara.app.data.repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.net.ApiService
import ru.sellara.app.data.net.LoginRequest
import ru.sellara.app.data.net.RefreshRequest
import ru.sellara.app.data.net.RegisterRequest
import ru.sellara.app.data.net.TokensDto

class AuthRepository(private val api: ApiService, private val store: SessionStore) {

    /**
     * Reflects only whether a refresh token is stored, so a session with an expired access token
     * still counts as logged in.
     */
    fun isLoggedIn() = store.isLoggedIn

    suspend fun register(phone: String, password: String, displayName: String, birthDate: String? = null): Session =
        withContext(Dispatchers.IO) {
            try {
                val r = api.register(RegisterRequest(phone = phone, password = password, displayName = displayName, birthDate = birthDate))
                // Tokens are saved before the Session is built, so the store already holds the new
                // session when the call returns.
                store.save(r.tokens)
                // The display name comes from the argument, while the phone and outbound lock
                // fields come from the response.
                Session(displayName, r.phone, r.limits.outboundLocked, r.limits.outboundUnlocksAt)
            } catch (e: Throwable) { throw ApiException.from(e) }
        }

    suspend fun login(phone: String, password: String, deviceName: String): Session =
        withContext(Dispatchers.IO) {
            try {
                val r = api.login(LoginRequest(phone = phone, password = password, deviceName = deviceName))
                store.save(r.tokens)
                // Only name and phone are read here, so outboundLocked stays false and
                // outboundUnlocksAt stays null.
                Session(r.user.displayName, r.user.phone)
            } catch (e: Throwable) { throw ApiException.from(e) }
        }

    suspend fun logout() = withContext(Dispatchers.IO) {
        val rt = store.refreshToken
        // Local tokens are cleared first, so calls still in flight stop using the session before
        // the server ends it, and a failed server logout is ignored. Without a refresh token no
        // request is made.
        store.clear()
        if (rt != null) runCatching { api.logout(RefreshRequest(rt)) }
    }
}

/**
 * Lets repository code pass a TokensDto straight to the two-string save.
 */
private fun SessionStore.save(tokens: TokensDto) = save(tokens.accessToken, tokens.refreshToken)
