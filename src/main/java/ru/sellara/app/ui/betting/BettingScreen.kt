package ru.sellara.app.ui.betting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.sellara.app.domain.Money
import ru.sellara.app.ui.components.InfoBanner
import ru.sellara.app.ui.theme.KrColors

@Composable
fun BettingScreen(viewModel: BettingViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    LazyColumn(
        modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Ставки на спорт") }

        state.error?.let { item { InfoBanner(it, borderColor = KrColors.ruby) } }
        state.message?.let { item { InfoBanner(it, borderColor = KrColors.ruby) } }

        // Nothing else is shown until the user confirms their age
        if (!state.ageConfirmed) {
            item { AgeGate() }
            item { LimitsCard(viewModel, loading = false) }
            item { AccessCard(onBack) }
            // Ends the list builder here, so matches, bets and the Back button are never added
            // while age is unconfirmed; AccessCard supplies the way out instead.
            return@LazyColumn
        }

        item { LimitsCard(viewModel, state) }

        if (state.loading) item { CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp) }

        if (state.tab == BettingTab.MATCHES) {
            // Keys must be unique: LazyColumn throws on a duplicate matchId, and stable keys keep
            // each row's state when the list refreshes.
            items(state.matches, key = { it.matchId }) { m -> matchItem(m, viewModel, state) }
            state.selected?.let { (m, o) ->
                item { TicketCard(m, o, viewModel, state) }
            }
        } else {
            // The same uniqueness rule applies to betId.
            items(state.bets, key = { it.betId }) { bet -> betItem(bet) }
        }

        item {
            SecondaryButton("Назад", onClick = onBack, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * A payout that fails to parse leaves just "Выигрыш " with no amount; unknown statuses show as the
 * raw string.
 */
private fun statusLabel(status: String, payoutMicro: String) = when (status) {
    "placed" -> "В игре"
    "won" -> "Выигрыш ${Money.parse(payoutMicro)?.let { it.format() } ?: ""}"
    "lost" -> "Не сыграла"
    "void" -> "Возврат"
    else -> status
}

/**
 * Unknown outcome codes pass through unchanged.
 */
private fun outcomeLabel(o: String) = when (o) {
    "home" -> "П1"; "draw" -> "Х"; "away" -> "П2"; "over" -> "ТБ"; "under" -> "ТМ"
    "yes" -> "Да"; "no" -> "Нет"; else -> o
}
