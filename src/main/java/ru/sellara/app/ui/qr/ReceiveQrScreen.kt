/*
 * Shows a form whose amount and comment fields feed the view model and whose button asks it to
 * generate a payload, then draws that payload as a QR image. All displayed data comes from the
 * collected view-model state, and every user action is passed back to the view model rather than
 * kept locally.
 */
package ru.sellara.app.ui.qr

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.sellara.app.ui.components.InfoBanner
import ru.sellara.app.ui.theme.KrColors

/** Экран получения перевода: сумма и комментарий превращаются в QR-код. */
@Composable
fun ReceiveQrScreen(
    viewModel: ReceiveQrViewModel,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, and every new state value recomposes
    // the whole column.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Column(modifier = modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Получить перевод", style = MaterialTheme.typography.headlineSmall)
        // The field shows only what the view model stores in amountInput, so text that
        // onAmountChange does not write back never appears; the decimal keyboard suggests keys but
        // does not filter pasted text.
        OutlinedTextField(
            value = state.amountInput, onValueChange = viewModel::onAmountChange,
            modifier = Modifier.fillMaxWidth(), label = { Text("Сумма") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
        )
        OutlinedTextField(
            value = state.comment, onValueChange = viewModel::onCommentChange,
            modifier = Modifier.fillMaxWidth(), label = { Text("Комментарий") }, singleLine = true,
        )
        // Both labels trigger the same generate call; only the text depends on whether a payload
        // already exists.
        Button(onClick = viewModel::generate, modifier = Modifier.fillMaxWidth()) {
            Text(if (state.payload == null) "Создать QR-код" else "Обновить код")
        }

        // The banner appears only while error is non-null.
        state.error?.let { InfoBanner(it, borderColor = KrColors.ruby) }
        // Without an onBack callback no back button is shown.
        if (onBack != null) TextButton(onClick = onBack) { Text("Назад") }

        // aspectRatio(1f) makes the box as tall as it is wide, so the code area stays square at
        // any screen width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // Loading is checked first, so the spinner replaces an existing code until loading
            // ends.
            when {
                state.loading -> CircularProgressIndicator()
                state.payload != null -> {
                    // The !! relies on the check above, because a delegated property cannot be
                    // smart-cast; render runs on each recomposition of this branch, and a null
                    // result leaves the white box empty.
                    val bitmap = QrRenderer.render(state.payload!!)
                    bitmap?.let {
                        Image(
                            bitmap = it,
                            contentDescription = "QR-код для оплаты",
                            modifier = Modifier.fillMaxSize().padding(20.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                else -> Text(
                    "Здесь появится код",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
