/*
 * Builds the Compose screen for sports betting, reading BettingViewModel state and sending the
 * user's actions back to the view model. Until the age is confirmed, the list shows only the
 * warning, the confirm button and a way back. After that it shows tab chips and either the match
 * list or the user's bets. The plain-function label mappers turn outcome and status codes into
 * display text for the bet cards.
 */
package ru.sellara.app.ui.betting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.sellara.app.data.net.BetDto
import ru.sellara.app.data.net.MatchDto
import ru.sellara.app.domain.Money
import ru.sellara.app.ui.components.InfoBanner
import ru.sellara.app.ui.theme.KrColors

@Composable
fun BettingScreen(viewModel: BettingViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The State object is kept as well as the delegated value, because the match rows and the
    // selection item are given uiState itself rather than a snapshot.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val state by uiState
    LazyColumn(
        modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Ставки на спорт") }

        // Error and message are independent, so both banners can appear at once.
        state.error?.let { item { InfoBanner(it, borderColor = KrColors.ruby) } }
        state.message?.let { item { InfoBanner(it, borderColor = KrColors.ruby) } }

        // Nothing else is shown until the user confirms their age
        if (!state.ageConfirmed) {
            item { AgeGate() }
            // Here the card gets a default BettingUiState() instead of the collected state, and
            // loading is passed as false, so the button's enabled flag does not follow
            // state.loading.
            item { LimitsCard(viewModel, loading = false) }
            item { AccessCard(onBack) }
            // Leaving the builder early skips every later item, including the bottom back button;
            // AccessCard supplies its own back button instead.
            return@LazyColumn
        }

        // The loading argument falls back to state.loading. Because ageConfirmed is true on this
        // path, the card shows the tab chips.
        item { LimitsCard(viewModel, state) }

        // The spinner sits above the list while it loads, and the rows are still built.
        if (state.loading) item { CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp) }

        if (state.tab == BettingTab.MATCHES) {
            // The key lambda casts each element to MatchDto and uses its matchId.
            items(
                count = state.matches.size,
                key = BettingItemKey({ (it as MatchDto).matchId }, state.matches),
                contentType = BettingItemContentType(BettingNullContentType, state.matches),
            ) { index -> BettingItemContent(state.matches, viewModel, uiState)(this, index) }
            // The selected value is destructured into two parts and shown after the match rows,
            // only on the matches tab.
            state.selected?.let { (m, o) ->
                item { with(BettingScreenItemContent(m, o, viewModel, uiState)) { invoke() } }
            }
        } else {
            items(
                count = state.bets.size,
                key = BettingItemKey({ (it as BetDto).betId }, state.bets),
                contentType = BettingItemContentType(BettingNullContentType, state.bets),
            ) { index -> betItem(state.bets[index]) }
        }

        item {
            SecondaryButton("Назад", onClick = onBack, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Only "won" uses the payout. If Money.parse returns null, it gives "Выигрыш " with an empty
 * amount. Any unknown status, such as "pending", is shown as is.
 */
internal fun statusLabel(status: String, payoutMicro: String) = when (status) {
    "placed" -> "В игре"
    "won" -> "Выигрыш ${Money.parse(payoutMicro)?.let { it.format() } ?: ""}"
    "lost" -> "Не сыграла"
    "void" -> "Возврат"
    else -> status
}

/**
 * This maps outcome codes to short labels, for example "draw" to "Х". Unknown codes pass through
 * unchanged.
 */
internal fun outcomeLabel(o: String) = when (o) {
    "home" -> "П1"; "draw" -> "Х"; "away" -> "П2"; "over" -> "ТБ"; "under" -> "ТМ"
    "yes" -> "Да"; "no" -> "Нет"; else -> o
}

/** Предупреждение 18+: линия закрыта, пока возраст не подтверждён. */
@Composable
private fun AgeGate() {
    InfoBanner(
        "Ставки на спорт доступны только с 18 лет. Подтвердите возраст, чтобы открыть линию.",
        borderColor = KrColors.gold,
    )
}

/**
 * Пока возраст не подтверждён, карточка даёт подтвердить его через confirmAge (кнопка выключена,
 * пока [loading]); после — вкладки «Матчи» и «Мои ставки».
 */
@Composable
private fun LimitsCard(
    viewModel: BettingViewModel,
    state: BettingUiState = BettingUiState(),
    loading: Boolean = state.loading,
) {
    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
        // The card shows either the confirm button or the two tab chips, never both.
        if (!state.ageConfirmed) {
            Button(
                onClick = viewModel::confirmAge,
                enabled = !loading,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            ) {
                Text("Мне есть 18 лет")
            }
        } else {
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip is selected by comparing state.tab, and clicking it only reports the
                // tab to onTabChange.
                FilterChip(
                    selected = state.tab == BettingTab.MATCHES,
                    onClick = { viewModel.onTabChange(BettingTab.MATCHES) },
                    label = { Text("Матчи") },
                )
                FilterChip(
                    selected = state.tab == BettingTab.MY_BETS,
                    onClick = { viewModel.onTabChange(BettingTab.MY_BETS) },
                    label = { Text("Мои ставки") },
                )
            }
        }
    }
}

/** Выход из раздела, пока возраст не подтверждён. */
@Composable
private fun AccessCard(onBack: () -> Unit) {
    Column {
        Text(
            "Без подтверждения возраста матчи и ставки закрыты.",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        SecondaryButton("Назад", onClick = onBack, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
    }
}

/** Моя ставка: матч, исход с коэффициентом, сумма и статус. */
@Composable
private fun betItem(bet: BetDto) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // A null match, outcome or price is shown as empty text rather than failing.
            Text(bet.match.orEmpty(), style = MaterialTheme.typography.titleMedium)
            Text(
                "Исход: ${outcomeLabel(bet.outcome.orEmpty())} · коэффициент ${bet.price.orEmpty()}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // If Money.parse cannot read the stake, the raw stake string is shown. A null payout
            // reaches statusLabel as an empty string.
            Text(
                "${Money.parse(bet.stake)?.format() ?: bet.stake} · ${statusLabel(bet.status, bet.payout.orEmpty())}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
