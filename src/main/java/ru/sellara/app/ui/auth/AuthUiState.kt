/*
 * Holds the auth form's inputs and request status, and derives validity flags from them; canSubmit
 * combines those flags so a submit needs a valid form and no request in flight.
 */
package ru.sellara.app.ui.auth

/** Состояние формы аутентификации. После успеха пароль очищается в [AuthViewModel]. */
data class AuthUiState(
    val mode: AuthMode = AuthMode.LOGIN,
    val phone: String = "",
    val password: String = "",
    val nickname: String = "",
    val submitting: Boolean = false,
    val error: String? = null,
    val loggedIn: Boolean = false,
    val outboundUnlocksAt: String? = null,
) {
    /**
     * Only digits are counted, so "+7 (900) 123-45-67" has 11 and passes.
     */
    val phoneValid: Boolean get() = phone.count { it.isDigit() } in 10..15
    val passwordValid: Boolean get() = password.length >= 8
    /**
     * The nickname is checked only in REGISTER mode, after trimming.
     */
    val nicknameValid: Boolean get() = mode == AuthMode.LOGIN || NICKNAME.matches(nickname.trim())
    val canSubmit: Boolean get() = !submitting && phoneValid && passwordValid && nicknameValid
}
