/*
 * Draws the pawn screen as one lazy list driven by the view model's state: a header, tab chips,
 * optional error and result banners, a progress bar, then the rows for the selected tab. The NEW
 * tab builds an application form whose kind chips, title, value, description, photo and submit
 * rows all read the same collected State object and send edits back to the view model. ITEMS and
 * LOANS add one row per list entry through helper composables. PhotoPicker, PawnItemCard and
 * PawnLoanCard get their data and callbacks as parameters, so every action goes back through the
 * caller. statusLabel and statusColor turn server status strings into text and colors.
 */
package ru.sellara.app.ui.pawn

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.sellara.app.data.net.PawnItemDto
import ru.sellara.app.data.net.PawnLoanDto
import ru.sellara.app.domain.Money
import ru.sellara.app.ui.theme.KrColors

@Composable
fun PawnScreen(viewModel: PawnViewModel, modifier: Modifier = Modifier) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. The State
    // object is kept apart from the delegated value so that helpers receive the holder and read
    // the current value themselves.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val state by uiState

    // Each section is its own lazy item, so only the rows on screen are composed, and a change to
    // one list entry does not force the header or banners to be rebuilt.
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column {
                Text("Ломбард", style = MaterialTheme.typography.headlineMedium)
                Text(
                    "Сдайте имущество в залог под кредит — наш сегмент заберёт " +
                        "выпуск целиком, юридическая запись создастся автоматически.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The chips get the view model and the State holder rather than a snapshot, so switching
        // tabs reads and writes the same state this function observes.
        item { with(PawnTabChips(viewModel, uiState)) { Content() } }
        // A banner appears only while its message is non-null, and both banners can show at once,
        // error first.
        state.errorMessage?.let { err -> item { with(PawnRubyInfoBanner(err)) { Content() } } }
        state.resultMessage?.let { msg -> item { with(PawnEmeraldInfoBanner(msg)) { Content() } } }
        // The progress bar is added above the tab content rather than in its place, so the lists
        // stay visible during a load.
        if (state.isLoading) {
            item {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }

        when (state.tab) {
            // The kind is stored as a plain string. Each chip is selected only when newKind equals
            // its exact literal, so any other value leaves all five chips unselected.
            PawnTab.NEW -> {
                item {
                    Column {
                        SectionTitle("Что сдаём")
                        with(PawnTitleField(viewModel, uiState)) { Content() }
                        // weight(1f) splits each row evenly between its chips. Rows hold two, two
                        // and one chip, so the last chip, "other", fills the whole width.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            FilterChip(
                                selected = state.newKind == "auto",
                                onClick = { viewModel.setNewKind("auto") },
                                label = { Text("Авто") },
                                modifier = Modifier.weight(1f),
                            )
                            FilterChip(
                                selected = state.newKind == "realty",
                                onClick = { viewModel.setNewKind("realty") },
                                label = { Text("Недвижимость") },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            FilterChip(
                                selected = state.newKind == "goods",
                                onClick = { viewModel.setNewKind("goods") },
                                label = { Text("Товар") },
                                modifier = Modifier.weight(1f),
                            )
                            FilterChip(
                                selected = state.newKind == "equipment",
                                onClick = { viewModel.setNewKind("equipment") },
                                label = { Text("Оборудование") },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            FilterChip(
                                selected = state.newKind == "other",
                                onClick = { viewModel.setNewKind("other") },
                                label = { Text("Другое") },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
                // The value field and its hint share one item so they scroll and recompose as a
                // unit.
                item {
                    Column {
                        SectionTitle("Заявленная стоимость")
                        PawnValueFieldItem(viewModel, uiState)
                        // The declared value is free text here; this hint, like the field's label,
                        // says that a plain number in roubles is expected.
                        Text(
                            "Числом, RUB. Окончательную цену назначит оценщик — на неё " +
                                "и считается лимит; этой же суммой можно проверить, что " +
                                "банк выдаёт не больше, чем стоит вещь.",
                            modifier = Modifier.padding(top = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                item {
                    Column {
                        SectionTitle("Описание")
                        with(PawnDescriptionField(viewModel, uiState)) { Content() }
                    }
                }
                // The photo and submit rows follow the text fields, so the submit button is the
                // last item of the NEW tab.
                item { PawnPhotoItem(viewModel, uiState) }
                item { PawnSubmitItem(viewModel, uiState) }
            }
            PawnTab.ITEMS -> {
                // Keys and content types come from helpers built over state.items, so stable keys
                // keep each row's state with its entry when the list reorders.
                items(
                    count = state.items.size,
                    key = PawnItemsKey({ it.itemId }, state.items),
                    contentType = PawnItemsContentType(PawnItemsNoContentType, state.items),
                ) { index -> PawnItemContent(state.items, index, viewModel, uiState) }
            }
            PawnTab.LOANS -> {
                // LazyColumn rejects duplicate keys, so loanId values must be unique within
                // state.loans. The index lookup reads the list captured in this composition.
                items(count = state.loans.size, key = { state.loans[it].loanId }) { index ->
                    PawnLoanItemContent(state.loans, viewModel, uiState)(this, index)
                }
            }
        }
    }
}

/**
 * Reads the picked image fully into memory and hands the raw bytes to onPhotoPicked. Uploading and
 * storing the URL are left to the caller, which reports progress through uploading and the result
 * through photoUrl.
 */
@Composable
internal fun PhotoPicker(
    photoUrl: String?,
    uploading: Boolean,
    onPhotoPicked: (ByteArray) -> Unit,
    onClear: () -> Unit,
) {
    val ctx = LocalContext.current
    // PickVisualMedia gives a null Uri when the user dismisses the picker, so a cancel triggers no
    // callback.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // Any exception while opening or reading the stream, or a null stream, yields null
            // here, and onPhotoPicked is then skipped without a message.
            val bytes = runCatching {
                ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull()
            if (bytes != null) onPhotoPicked(bytes)
        }
    }
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Фото вещи", style = MaterialTheme.typography.titleMedium)
            // Whether photoUrl is null decides both the message and its color, so a non-null URL
            // counts as an uploaded photo.
            Text(
                if (photoUrl == null) "Оценщику проще принять решение по снимку"
                else "Фото загружено",
                modifier = Modifier.padding(top = 4.dp),
                color = if (photoUrl == null) MaterialTheme.colorScheme.onSurfaceVariant else KrColors.emerald,
                style = MaterialTheme.typography.labelMedium,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Disabled while uploading, so a second pick cannot start before the first upload
                // finishes. The image-only request limits the picker to photos.
                TextButton(
                    onClick = {
                        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    enabled = !uploading,
                ) {
                    PhotoPickerLabel(photoUrl)(this)
                }
                // "Убрать" exists only once a photo is set, and it calls onClear without opening
                // the picker.
                if (photoUrl != null) {
                    TextButton(onClick = onClear) { Text("Убрать") }
                }
            }
        }
    }
}

/**
 * Shows one pledge application with its title, declared value, status and appraiser note, plus the
 * actions the current status allows. While busy, both the accept and the withdraw buttons are
 * disabled.
 */
@Composable
internal fun PawnItemCard(
    item: PawnItemDto,
    busy: Boolean,
    onAccept: () -> Unit,
    onWithdraw: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // When Money.parse returns null, the raw server string is shown, so a value that
                // cannot be parsed still appears as sent.
                val v = Money.parse(item.declaredValue)
                Text(
                    v?.format() ?: item.declaredValue,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                statusLabel(item.status),
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.labelMedium,
                color = statusColor(item.status),
            )
            item.appraiserNote?.let { note ->
                Text(
                    "Оценщик: $note",
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            when {
                // The offer and the accept/decline buttons need both status "appraised" and a
                // non-null loanOffer. An appraised item without an offer matches no branch and
                // shows no buttons.
                item.status == "appraised" && item.loanOffer != null -> {
                    val offer = Money.parse(item.loanOffer)
                    // ratePercent and termDays are inserted as they come. Only the offer amount
                    // goes through Money formatting.
                    Text(
                        "Банк готов выдать ${offer?.format() ?: item.loanOffer} " +
                            "под ${item.ratePercent} % на ${item.termDays} дней",
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                        color = KrColors.emerald,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Button(
                            onClick = onAccept,
                            enabled = !busy,
                        ) { Text("Согласиться") }
                        TextButton(onClick = onWithdraw, enabled = !busy) { Text("Отказаться") }
                    }
                }
                // A "submitted" application can only be withdrawn. Every other status gets no
                // action button.
                item.status == "submitted" -> {
                    TextButton(
                        onClick = onWithdraw,
                        enabled = !busy,
                    ) { Text("Отозвать заявку") }
                }
            }
        }
    }
}

/**
 * Shows one loan: payoff total, principal, interest and rate, a deadline line chosen by status,
 * and a redeem button for active loans only.
 */
@Composable
internal fun PawnLoanCard(
    loan: PawnLoanDto,
    busy: Boolean,
    onRedeem: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(loan.item, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                val payoff = Money.parse(loan.payoffTotal)
                // The payoff amount turns ruby whenever overdue is set, whatever the loan's
                // status.
                Text(
                    payoff?.format() ?: loan.payoffTotal,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (loan.overdue) KrColors.ruby else MaterialTheme.colorScheme.onSurface,
                )
            }
            val p = Money.parse(loan.principal)
            val i = Money.parse(loan.interest)
            Text(
                "Взято ${p?.format() ?: loan.principal} · проценты ${i?.format() ?: loan.interest} · ставка ${loan.ratePercent} %",
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Branch order matters: "redeemed" and "forfeited" are checked before overdue, so a
            // closed loan shows its outcome even if overdue is still true, and only open loans
            // show the due date.
            val deadlineText = when {
                loan.status == "redeemed" -> "Вещь выкуплена"
                loan.status == "forfeited" -> "Не выкуплено в срок — вещь осталась банку"
                loan.overdue -> "Просрочено! Выкупите как можно скорее"
                else -> "Выкупить до ${loan.dueOn}"
            }
            Text(
                deadlineText,
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.labelMedium,
                color = when {
                    loan.status == "forfeited" -> KrColors.ruby
                    loan.overdue -> KrColors.ruby
                    else -> KrColors.gold
                },
            )
            // Redeeming is offered only for status "active". An overdue loan keeps the button as
            // long as its status string is still "active".
            if (loan.status == "active") {
                Button(
                    onClick = onRedeem,
                    enabled = !busy,
                    modifier = Modifier.padding(top = 10.dp),
                ) {
                    with(PawnLoanCardPayoffLabel(loan)) { Content() }
                }
            }
        }
    }
}

/** Заголовок раздела формы над его полями. */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 6.dp),
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Statuses not listed here fall through to the raw server string, so a new status still shows,
 * just untranslated.
 */
private fun statusLabel(status: String): String = when (status) {
    "submitted" -> "На оценке у банка"
    "appraised" -> "Оценка готова"
    "pledged" -> "В залоге"
    "redeemed" -> "Выкуплена"
    "forfeited" -> "Перешла банку"
    "rejected" -> "Банк не принял вещь"
    "withdrawn" -> "Заявка отозвана"
    else -> status
}

@Composable
private fun statusColor(status: String): androidx.compose.ui.graphics.Color = when (status) {
    "appraised" -> KrColors.emerald
    "rejected", "forfeited" -> KrColors.ruby
    "pledged" -> KrColors.gold
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}
