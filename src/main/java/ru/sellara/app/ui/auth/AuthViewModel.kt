/*
 * Drives the login and registration form. Input handlers clean each value and write it into one
 * AuthUiState flow, and every edit clears a shown error. submit takes the current state, calls the
 * repository for the chosen mode, and then sets either loggedIn or an error message. logout and
 * session expiry reset the form to its defaults.
 */
package ru.sellara.app.ui.auth

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.repo.AuthRepository
import kotlin.text.Regex

/**
 * A letter first, then 2 to 19 letters, digits, underscores or hyphens, so 3 to 20 characters in
 * all; "a_b" passes, "1ab" fails.
 */
internal val NICKNAME = Regex("^\\p{L}[\\p{L}0-9_-]{2,19}$")

/** ViewModel формы входа/регистрации. Поле password держим в состоянии только на время ввода;
 * после успешного submit — сбрасываем. */
class AuthViewModel(private val repository: AuthRepository) : ViewModel() {

    // loggedIn starts from the repository, so a session that already exists shows at launch.
    private val _state = MutableStateFlow(AuthUiState(loggedIn = repository.isLoggedIn()))
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun onModeChange(mode: AuthMode) = _state.update { it.copy(mode = mode, error = null) }

    // Keeps only digits and the characters + ( ) - and space, capped at 20 characters.
    fun onPhoneChange(value: String) =
        _state.update { it.copy(phone = value.filter { c -> c.isDigit() || c in "+()- " }.take(20), error = null) }

    // Input longer than 72 characters is cut without notice.
    fun onPasswordChange(value: String) =
        _state.update { it.copy(password = value.take(72), error = null) }

    fun onNicknameChange(value: String) =
        _state.update { it.copy(nickname = value.filterNot { c -> c.isWhitespace() }.take(20), error = null) }

    fun submit() {
        // These values are captured before the launch, so edits made during the request do not
        // change what is sent.
        val current = _state.value
        if (!current.canSubmit) return
        viewModelScope.launch {
            _state.update { it.copy(submitting = true, error = null) }
            try {
                val session = when (current.mode) {
                    // Login sends Build.MODEL as the device name; registration sends none.
                    AuthMode.LOGIN -> repository.login(current.phone, current.password, deviceName = Build.MODEL)
                    AuthMode.REGISTER -> repository.register(
                        phone = current.phone,
                        password = current.password,
                        displayName = current.nickname.trim(),
                    )
                }
                // пароль из состояния убираем сразу
                _state.update {
                    it.copy(
                        submitting = false,
                        loggedIn = true,
                        password = "",
                        outboundUnlocksAt = session.outboundUnlocksAt,
                    )
                }
            } catch (t: Throwable) {
                // Any Throwable is mapped through ApiException.from to a message, and submitting
                // is cleared so the user can try again.
                _state.update { it.copy(submitting = false, error = ApiException.from(t).message) }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            repository.logout()
            // The reset runs only after repository.logout() returns, and every field, mode
            // included, goes back to its default.
            _state.value = AuthUiState()
        }
    }

    /** Сбрасывает состояние при истёкшей сессии. */
    fun onSessionExpired() = _state.update { AuthUiState() }
}
