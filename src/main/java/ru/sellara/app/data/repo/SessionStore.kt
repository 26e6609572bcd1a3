/*
 * Keeps access and refresh tokens and a device id in SharedPreferences, encrypted when the
 * keystore-backed store can be created. Tokens are read once at construction into volatile fields.
 * Save and clear change the fields first, then write prefs with apply, so readers see the new
 * values before the disk write finishes.
 */
package ru.sellara.app.data.repo

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Хранилище сессии. Токены — в EncryptedSharedPreferences (AES-256 GCM);
 * если шифрованное хранилище недоступно — в обычных SharedPreferences.
 */
class SessionStore(context: Context) {

    /**
     * The fallback uses a different file name, so tokens saved earlier in the encrypted file are
     * not read from it.
     */
    private val prefs = try {
        EncryptedSharedPreferences.create(
            context,
            "kr_session",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Throwable) {
        // Keystore может быть недоступен на некоторых устройствах —
        // падать на запуске из-за этого нельзя.
        context.getSharedPreferences("kr_session_plain", Context.MODE_PRIVATE)
    }

    @Volatile var accessToken: String? = prefs.getString(KEY_ACCESS, null)
        private set

    @Volatile var refreshToken: String? = prefs.getString(KEY_REFRESH, null)
        private set

    val isLoggedIn get() = refreshToken != null

    /**
     * Created on first read as a random UUID and stored, so later reads return the same value.
     */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE, null) ?: run {
            val v = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE, v).apply()
            v
        }

    /**
     * Synchronized with clear, so a save and a clear never interleave their field and prefs
     * writes.
     */
    @Synchronized
    fun save(access: String, refresh: String) {
        accessToken = access
        refreshToken = refresh
        prefs.edit().putString(KEY_ACCESS, access).putString(KEY_REFRESH, refresh).apply()
    }

    @Synchronized
    fun clear() {
        accessToken = null
        refreshToken = null
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).apply()
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_DEVICE = "device_id"
    }
}
