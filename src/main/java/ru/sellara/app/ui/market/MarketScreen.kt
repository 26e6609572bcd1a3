/*
 * Renders the market as a single lazy column driven by MarketViewModel's state flow, which is
 * collected with lifecycle awareness. A header and two tab chips always come first. Optional error
 * and result banners and a progress bar follow, then either the item feed with its search row or
 * the user's orders, depending on the selected tab. Every user action goes back to the model. The
 * rows get both the model and the state holder, so they can read the current state themselves.
 */
package ru.sellara.app.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.sellara.app.data.net.MarketItemDto
import ru.sellara.app.data.net.MarketOrderDto
import ru.sellara.app.ui.components.InfoBanner
import ru.sellara.app.ui.theme.KrColors

/** Рынок: лента товаров с поиском на сервере и мои сделки с их действиями. */
@Composable
fun MarketScreen(model: MarketViewModel, modifier: Modifier = Modifier) {
    // Kept as the State object rather than unwrapped, because the search row and every row
    // composable take it as a parameter.
    val state = model.state.collectAsStateWithLifecycle()

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Цифровой рынок", style = MaterialTheme.typography.headlineMedium) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = state.value.tab == MarketTab.FEED,
                    onClick = { model.onTabChange(MarketTab.FEED) },
                    label = { Text("Лента") },
                )
                FilterChip(
                    selected = state.value.tab == MarketTab.ORDERS,
                    onClick = { model.onTabChange(MarketTab.ORDERS) },
                    label = { Text("Мои сделки") },
                )
            }
        }
        // Error and result are independent fields, so both banners can show at once: ruby for the
        // error, emerald for the result.
        state.value.error?.let { item { InfoBanner(it, borderColor = KrColors.ruby) } }
        state.value.resultMessage?.let { item { InfoBanner(it, borderColor = KrColors.emerald) } }
        // The progress bar sits above the tab content, so the current list stays visible while
        // loading.
        if (state.value.loading) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }

        when (state.value.tab) {
            MarketTab.FEED -> {
                item { MarketSearchRow(model, state) }
                val items = state.value.items
                // Rows are keyed by itemId, so ids must be unique within the feed.
                items(
                    count = items.size,
                    key = ItemKey({ (it as MarketItemDto).itemId }, items),
                    contentType = ItemContentType(NullContentType, items),
                ) { index -> MarketItemRow(items[index], model, state) }
            }
            MarketTab.ORDERS -> {
                // Orders are keyed by orderId, so ids must be unique within this list too.
                // NullContentType gives null for every order, as it does for feed items.
                val orders = state.value.orders
                items(
                    count = orders.size,
                    key = ItemKey({ (it as MarketOrderDto).orderId }, orders),
                    contentType = ItemContentType(NullContentType, orders),
                ) { index -> MarketOrderRow(orders[index], model, state) }
            }
        }
    }
}
