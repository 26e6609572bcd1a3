package ru.sellara.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.sellara.app.ui.components.AnimatedBackground
import ru.sellara.app.ui.components.InfoBanner
import ru.sellara.app.ui.theme.KrColors

/** Экран входа и регистрации: телефон, пароль и, при регистрации, никнейм. */
@Composable
fun AuthScreen(model: AuthViewModel) {
    val state by model.state.collectAsStateWithLifecycle()
    val register = state.mode == AuthMode.REGISTER
    AnimatedBackground {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        ) {
            Text("КРИПТОРУБЛЬ", style = MaterialTheme.typography.headlineMedium)
            // Fields stay locked while a request is in flight, so what is sent matches the screen.
            OutlinedTextField(
                value = state.phone, onValueChange = model::onPhoneChange,
                modifier = Modifier.fillMaxWidth(), label = { Text("Телефон") }, enabled = !state.submitting,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true,
            )
            OutlinedTextField(
                value = state.password, onValueChange = model::onPasswordChange,
                modifier = Modifier.fillMaxWidth(), label = { Text("Пароль") }, enabled = !state.submitting,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true,
            )
            if (register) {
                OutlinedTextField(
                    value = state.nickname, onValueChange = model::onNicknameChange,
                    modifier = Modifier.fillMaxWidth(), label = { Text("Никнейм") }, enabled = !state.submitting,
                    singleLine = true,
                )
            }
            state.error?.let { InfoBanner(it, borderColor = KrColors.ruby) }
            Button(onClick = model::submit, enabled = state.canSubmit, modifier = Modifier.fillMaxWidth()) {
                if (state.submitting) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(if (register) "Зарегистрироваться" else "Войти")
                }
            }
            TextButton(
                onClick = { model.onModeChange(if (register) AuthMode.LOGIN else AuthMode.REGISTER) },
                enabled = !state.submitting,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text(if (register) "Уже есть аккаунт? Войти" else "Нет аккаунта? Регистрация") }
        }
    }
}
