/*
 * Renders one marketplace order as a rounded card in a lazy list, showing only the actions the
 * viewer's role permits for the order's current status. MarketOrderRow supplies the surface
 * background, and MarketOrderCard lays out the item, amount, counterparty, fee, status and
 * buttons. The card takes its text from the order DTO and reads the shared MarketUiState for the
 * order that has an operation in progress. Clicks go to action objects built from the view model
 * and the order. Amounts that Money cannot parse are shown as the raw strings.
 */
package ru.sellara.app.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.sellara.app.data.net.MarketOrderDto
import ru.sellara.app.domain.Money

/**
 * This extension on LazyItemScope is meant to be called inside a lazy list item, and it adds only
 * the 20 dp rounded surface around the card.
 */
@Composable
internal fun LazyItemScope.MarketOrderRow(
    dto: MarketOrderDto,
    viewModel: MarketViewModel,
    state: State<MarketUiState>
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        MarketOrderCard(dto, viewModel, state)
    }
}

/** Карточка сделки: товар, сумма, вторая сторона, статус и действия, доступные своей роли. */
@Composable
internal fun MarketOrderCard(
    order: MarketOrderDto,
    viewModel: MarketViewModel,
    state: State<MarketUiState>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                order.item,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // When Money.parse returns null, the raw server string is shown, so an unparsable
            // amount still appears instead of being blank.
            Text(
                Money.parse(order.amount)?.format() ?: order.amount,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Any role other than exactly "seller" is treated as the buyer, and the line below then
        // names the other party "Продавец".
        val seller = order.role == "seller"
        val fee = Money.parse(order.fee)?.format() ?: order.fee
        Text(
            "${if (seller) "Покупатель" else "Продавец"}: ${order.counterparty} · комиссия $fee",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Status text comes from the when mapping at the end of the file, so new server statuses
        // fall through to the raw value.
        Text(
            orderStatusLabel(order.status),
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.labelMedium,
        )
        // Handlers are keyed on viewModel and order, as the buy button's is on its item.
        val onDeliver = remember(viewModel, order) { DeliverOrderAction(viewModel, order) }
        val onComplete = remember(viewModel, order) { CompleteOrderAction(viewModel, order) }
        val onCancel = remember(viewModel, order) { CancelOrderAction(viewModel, order) }
        // Кнопки недоступны, пока по этой сделке идёт операция
        val enabled = state.value.pendingOrderKey != order.orderId
        Row(
            modifier = Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The seller marks a held order delivered; the buyer completes it before or after
            // that. The buyer can cancel only before delivery, the seller until completion.
            val open = order.status == "held" || order.status == "delivered"
            // For "completed", "cancelled" or any unlisted status, none of the three conditions
            // holds, and the row stays empty.
            if (seller && order.status == "held") {
                Button(onClick = onDeliver, enabled = enabled) { Text("Работа сделана") }
            }
            if (!seller && open) {
                Button(onClick = onComplete, enabled = enabled) { Text("Подтвердить") }
            }
            // For example, a seller viewing "delivered" sees only Отменить, because open is true
            // and the status is not "held". A buyer viewing "delivered" sees only Подтвердить,
            // because for the buyer cancelling requires "held".
            if (if (seller) open else order.status == "held") {
                TextButton(onClick = onCancel, enabled = enabled) { Text("Отменить") }
            }
        }
    }
}

/** Statuses that are not listed are shown as they came from the server. */
private fun orderStatusLabel(status: String): String = when (status) {
    "held" -> "Оплачено, деньги заморожены"
    "delivered" -> "Продавец отметил выполнение"
    "completed" -> "Завершена"
    "cancelled" -> "Отменена"
    else -> status
}
