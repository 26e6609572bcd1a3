/*
 * Draws the transfer form from TransferViewModel's state and forwards every edit and button press
 * to the model. The state supplies the recipient kind, input and lookup result, the amount, fee,
 * total and balance, any outbound lock, error or blocker, and the final receipt. The model's
 * one-shot events drive the confirmation dialog and a transient message, both kept in local state.
 * Submitting calls submit(); when the model then sends AskConfirmation, a dialog appears, and
 * confirming in it calls submit(confirmed = true). A receipt in the state opens a second dialog
 * that either leaves through onDone or clears it for a new transfer.
 */
package ru.sellara.app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.sellara.app.data.repo.RecipientKind
import ru.sellara.app.ui.components.InfoBanner
import ru.sellara.app.ui.theme.KrColors

/** Экран перевода: по телефону, по карте или по QR; комиссия, подтверждение и квитанция. */
@Composable
fun TransferScreen(
    model: TransferViewModel,
    onScanQr: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A delegated read, so the fields below are read directly and the screen recomposes whenever
    // the flow emits a new state.
    val state by model.state.collectAsStateWithLifecycle()
    var confirming by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Events are one-shot: the confirmation and the message live here, the receipt in the state.
    LaunchedEffect(model) {
        // Collected for as long as the screen stays composed with the same model; a new model
        // cancels this collection and starts a new one.
        model.events.collect { event ->
            when (event) {
                // A Success event only clears the earlier message; the receipt itself arrives
                // through state.receipt, not through the event.
                TransferEvent.AskConfirmation -> confirming = true
                is TransferEvent.Message -> message = event.text
                is TransferEvent.Success -> message = null
            }
        }
    }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Перевод", style = MaterialTheme.typography.headlineSmall)

        // Shown only while the state carries a lock. Example: unlocksAtIso null and daysLeft 3
        // gives "Исходящие переводы заморожены — осталось 3 дн."; with daysLeft 0 that tail is
        // dropped as well.
        state.outboundLock?.let { lock ->
            InfoBanner(
                message = buildString {
                    append("Исходящие переводы заморожены")
                    if (lock.unlocksAtIso != null) append(" до ${TransferViewModel.formatDate(lock.unlocksAtIso)}")
                    if (lock.daysLeft > 0) append(" — осталось ${lock.daysLeft} дн.")
                },
                icon = Icons.Filled.Lock,
            )
        }
        // A message from a Message event stays until another Message replaces it or a Success
        // clears it.
        message?.let { InfoBanner(it) }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per RecipientKind entry, in declaration order. A tap only calls
            // onKindChange; the selection comes back through state.kind.
            RecipientKind.entries.forEach { kind ->
                FilterChip(
                    selected = state.kind == kind,
                    onClick = { model.onKindChange(kind) },
                    label = { Text(kindLabel(kind)) },
                )
            }
        }

        // A QR payload is not typed: it comes from the scanner, so only its payee is shown.
        if (state.kind == RecipientKind.QR) {
            // The prompt shows while no payload has come from the scanner. After one has arrived,
            // only the lookup status, the resolved payee or the error below is shown.
            if (state.recipientInput.isBlank()) {
                Text("Отсканируйте QR-код для оплаты", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            state.recipientError?.let { Text(it, color = KrColors.ruby) }
        } else {
            // Phone and card share one field. The label and keyboard switch on kind, and while a
            // lookup runs a small spinner sits at the field's end.
            OutlinedTextField(
                value = state.recipientInput,
                onValueChange = model::onRecipientChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (state.kind == RecipientKind.CARD) "Номер карты" else "Номер телефона") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (state.kind == RecipientKind.CARD) KeyboardType.Number else KeyboardType.Phone,
                ),
                singleLine = true,
                isError = state.recipientError != null,
                supportingText = state.recipientError?.let { { Text(it) } },
                trailingIcon = if (state.resolving) {
                    { CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) }
                } else {
                    null
                },
            )
        }
        // Shown for every kind, including QR, which has no text field to carry the spinner.
        if (state.resolving) Text("Ищем получателя…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The masked part is appended after " · " only when it is present; otherwise the name
        // stands alone.
        state.resolved?.let { recipient ->
            Text(
                "Получатель: ${recipient.name}" + (recipient.masked?.let { " · $it" } ?: ""),
                color = KrColors.emerald,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Always offered, whatever kind is selected; opening the scanner is left to the caller
        // through onScanQr.
        OutlinedButton(onClick = onScanQr, modifier = Modifier.fillMaxWidth()) { Text("Сканировать QR") }

        // A fixed amount comes from the recipient (a QR with a sum) and can't be edited.
        OutlinedTextField(
            value = state.resolved?.fixedAmount?.format(withSymbol = false) ?: state.amountInput,
            onValueChange = model::onAmountChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Сумма, КР") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            readOnly = state.amountIsFixed,
            isError = state.amountHint != null,
            supportingText = (state.amountHint ?: if (state.amountIsFixed) "Сумма задана получателем" else null)
                ?.let { { Text(it) } },
        )
        // The comment is passed to the model as typed and has no hint or error of its own.
        OutlinedTextField(
            value = state.comment,
            onValueChange = model::onCommentChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Комментарий") },
            singleLine = true,
        )

        // Balance, fee and total come already computed in the state; this column only formats
        // them.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Баланс: ${state.balance.format()}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Комиссия: ${state.fee.format()}")
            Text("Итого: ${state.total.format()}", style = MaterialTheme.typography.titleMedium)
        }

        // Retry appears only when the state marks the error retryable; Скрыть is always offered
        // and calls dismissError.
        state.error?.let { error ->
            InfoBanner(error, borderColor = KrColors.ruby)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.errorRetryable) TextButton(onClick = model::retry) { Text("Повторить") }
                TextButton(onClick = model::dismissError) { Text("Скрыть") }
            }
        }

        // Amount blockers are explained under the amount field; the rest are explained here.
        blockerHint(state)?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Enabled only by state.canSubmit. While submitting, a spinner replaces the label.
        Button(onClick = { model.submit() }, enabled = state.canSubmit, modifier = Modifier.fillMaxWidth()) {
            if (state.submitting) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text("Перевести")
            }
        }
    }

    // Opened only by the AskConfirmation event. The confirm button, the cancel button and an
    // outside tap all close it, but only the confirm button calls submit again, with confirmed =
    // true.
    if (confirming) {
        // The text is built from the current state, so the amount or the recipient name reads as
        // empty if either is missing.
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(onClick = { confirming = false; model.submit(confirmed = true) }) { Text("Подтвердить") }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text("Отмена") } },
            title = { Text("Подтвердите перевод") },
            text = {
                Text(
                    "Перевести ${state.amount?.format().orEmpty()} получателю ${state.resolved?.name.orEmpty()}? " +
                        "Комиссия ${state.fee.format()}, всего спишется ${state.total.format()}.",
                )
            },
        )
    }

    // Shown while the state holds a receipt. Готово clears it and leaves through onDone; Новый
    // перевод and an outside tap only clear it, so the user stays on this screen.
    state.receipt?.let { receipt ->
        AlertDialog(
            onDismissRequest = model::dismissReceipt,
            confirmButton = {
                TextButton(onClick = { model.dismissReceipt(); onDone() }) { Text("Готово") }
            },
            dismissButton = { TextButton(onClick = model::dismissReceipt) { Text("Новый перевод") } },
            title = { Text("Перевод выполнен") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Получатель: ${receipt.recipientName}")
                    Text("Сумма: ${receipt.amount.format()}")
                    Text("Комиссия: ${receipt.fee.format()}")
                    Text("Итого: ${receipt.total.format()}", style = MaterialTheme.typography.titleMedium)
                    Text("Баланс после: ${receipt.balanceAfter.format()}")
                    Text("Операция ${receipt.transactionId}", style = MaterialTheme.typography.labelMedium)
                }
            },
        )
    }
}

/**
 * A when expression over an enum with no else branch, so adding a RecipientKind fails to compile
 * until it gets a label here.
 */
private fun kindLabel(kind: RecipientKind): String = when (kind) {
    RecipientKind.PHONE -> "Телефон"
    RecipientKind.CARD -> "Карта"
    RecipientKind.QR -> "QR"
}

/** Почему кнопка неактивна, кроме превышений по сумме: их объясняет amountHint. */
private fun blockerHint(state: TransferUiState): String? = when (state.blocker) {
    // Each blocker that is not about the amount maps to a fixed hint. Example:
    // RECIPIENT_UNRESOLVED with resolving false and no recipientError gives "Получатель ещё не
    // найден".
    TransferBlocker.RECIPIENT_EMPTY -> "Укажите получателя"
    // While resolving, or with the recipient's own error shown under the field, nothing is added.
    TransferBlocker.RECIPIENT_UNRESOLVED ->
        if (state.resolving || state.recipientError != null) null else "Получатель ещё не найден"
    TransferBlocker.AMOUNT_EMPTY -> "Введите сумму"
    TransferBlocker.AMOUNT_NOT_POSITIVE -> "Сумма должна быть больше нуля"
    TransferBlocker.OUTBOUND_LOCKED -> "Исходящие переводы пока закрыты"
    // IN_PROGRESS gives a status line rather than a reason, shown alongside the spinner in the
    // button.
    TransferBlocker.IN_PROGRESS -> "Отправляем перевод…"
    // The over-balance, over-limit and over-daily blockers, and no blocker at all, give null, so
    // no line is drawn above the button.
    TransferBlocker.AMOUNT_OVER_BALANCE,
    TransferBlocker.AMOUNT_OVER_LIMIT,
    TransferBlocker.AMOUNT_OVER_DAILY,
    null -> null
}
