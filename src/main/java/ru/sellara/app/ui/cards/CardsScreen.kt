/*
 * Shows the user's cards from the view model's state flow, and every button calls straight back
 * into that view model. Each new state recomposes the list in order: a spinner while loading, an
 * error banner if there is an error, one card tile per card, then the issue and back buttons. A
 * tile shows the full number only when the state's revealed pair names that card's id; otherwise
 * it shows the masked number. While the state holds a just-issued card's secrets, a dialog shows
 * them over the list.
 */
package ru.sellara.app.ui.cards

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.sellara.app.domain.Luhn
import ru.sellara.app.ui.components.InfoBanner
import ru.sellara.app.ui.theme.KrColors

@Composable
fun CardsScreen(viewModel: CardsViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Collection pauses while the lifecycle is below STARTED, and the delegate always reads the
    // latest emitted state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    LazyColumn(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { Text("Мои карты", color = KrColors.ink, style = MaterialTheme.typography.titleLarge) }
        if (state.loading) item { CircularProgressIndicator(color = KrColors.gold) }
        state.error?.let { item { InfoBanner(it, borderColor = KrColors.ruby) } }

        // Keying by cardId keeps each tile tied to its card when the list changes; LazyColumn
        // rejects duplicate keys, so card ids must be unique.
        items(state.cards, key = { it.cardId }) { card ->
            val revealedPan = state.revealed?.takeIf { it.first == card.cardId }?.second
            Column {
                // aspectRatio 1.6 sets the height to width / 1.6, so a 320dp-wide tile is 200dp
                // tall.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.6f)
                        .clip(RoundedCornerShape(22.dp))
                        .background(KrColors.cardGradient)
                        .padding(20.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column {
                        Text("КРИПТОРУБЛЬ", color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.labelMedium)
                        Text(
                            text = revealedPan?.let { Luhn.format(it) } ?: card.panMasked,
                            color = Color.White, style = MaterialTheme.typography.headlineSmall,
                            modifier = Modifier.padding(top = 14.dp),
                        )
                        // The year % 100 keeps the last two digits, so 2027 prints as 27. The
                        // month is not padded, so March reads "3/27".
                        Text("${card.holderName} · ${card.expMonth}/${card.expYear % 100}",
                            color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(top = 10.dp))
                    }
                    // Any status that is not exactly "active" shows the blocked label, including
                    // unknown status strings.
                    if (card.status != "active") {
                        Text("заблокирована", color = KrColors.gold, style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.align(Alignment.BottomEnd))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // The same revealed check chooses between the reveal and hide actions, so
                    // exactly one of them is offered per tile.
                    if (revealedPan == null) {
                        TextButton(onClick = { viewModel.reveal(card) }) { Text("Показать номер") }
                    } else {
                        TextButton(onClick = viewModel::hideRevealed) { Text("Скрыть") }
                    }
                    if (card.status == "active") {
                        // Blocking is offered only on active cards and is disabled while
                        // state.busy is set. This keeps the screen from starting a new request
                        // while one is running.
                        TextButton(onClick = { viewModel.block(card) }, enabled = !state.busy) { Text("Заблокировать") }
                    }
                }
            }
        }

        item {
            // Issuing shares the same busy flag as blocking.
            Button(onClick = viewModel::issue, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                Text("Выпустить новую карту")
            }
        }
        item { TextButton(onClick = onBack) { Text("На главную") } }
    }

    // CVC видны ровно один раз — показываем секреты выпущенной карты в диалоге.
    state.justIssued?.let { secrets ->
        AlertDialog(
            onDismissRequest = viewModel::dismissIssued,
            confirmButton = { TextButton(onClick = viewModel::dismissIssued) { Text("Понятно") } },
            title = { Text("Карта выпущена") },
            text = {
                Column {
                    // The full number uses the same Luhn.format as a revealed tile. The dialog
                    // stays open until dismissIssued clears justIssued, whether the user taps the
                    // button or outside the dialog.
                    Text(Luhn.format(secrets.pan), style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                    // The expiry uses the same two-digit year as the tile.
                    Text("Срок ${secrets.expMonth}/${secrets.expYear % 100} · CVC ${secrets.cvc}",
                        style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                        textAlign = TextAlign.Center)
                    Text("CVC показывается один раз — сохраните его сейчас.",
                        style = MaterialTheme.typography.labelMedium, color = KrColors.gold,
                        modifier = Modifier.padding(top = 14.dp))
                }
            },
        )
    }
}
