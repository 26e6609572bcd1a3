/*
 * Renders one market item as a card with the title and price on one row, then the description, a
 * seller and delivery line, and a buy button. MarketItemRow places the card in a rounded surface
 * inside a lazy list item. The card reads the shared MarketUiState on each composition, so the
 * button turns off while that item's operation is pending. A click runs a remembered
 * BuyItemAction, which calls MarketViewModel.buy.
 */
package ru.sellara.app.ui.market

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.sellara.app.data.net.MarketItemDto
import ru.sellara.app.domain.Money

/** Строка товара: описание, цена, продавец, кнопка покупки. */
@Composable
internal fun MarketItemCard(
    item: MarketItemDto,
    viewModel: MarketViewModel,
    state: State<MarketUiState>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The title gets weight(1f), so it takes the leftover width and the price keeps its
        // natural width at the row's end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                item.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // Если цену не удалось разобрать, показывается исходная строка
            Text(
                Money.parse(item.price)?.format() ?: item.price,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Text(
            item.description,
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Joins the seller with item.deliveryHours inserted into a fixed escaped text.
        Text(
            "${item.seller} \u00b7 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0430 \u0434\u043e ${item.deliveryHours} \u0447",
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // Keyed on viewModel and item, so one BuyItemAction instance survives recompositions and
        // is rebuilt only when either changes. Button accepts it directly because it implements
        // Function0<Unit>.
        val onBuy = remember(viewModel, item) { BuyItemAction(viewModel, item) }
        Button(
            onClick = onBuy,
            modifier = Modifier.padding(top = 10.dp),
            // Кнопка недоступна, пока по этому товару идёт операция
            enabled = state.value.pendingOrderKey != item.itemId,
        ) {
            Text("Купить")
        }
    }
}

/**
 * The LazyItemScope receiver limits callers to lazy list item content.
 */
@Composable
internal fun LazyItemScope.MarketItemRow(
    dto: MarketItemDto,
    viewModel: MarketViewModel,
    state: State<MarketUiState>
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        MarketItemCard(dto, viewModel, state)
    }
}
