package ru.sellara.app.ui.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import ru.sellara.app.data.net.MarketItemDto

/**
 * Callable only inside a lazy-list item block; it wraps the card in a surface-coloured Surface
 * with 20dp rounded corners.
 */
@Composable
internal fun LazyItemScope.MarketItemRow(
    dto: MarketItemDto,
    viewModel: MarketViewModel,
    state: State<MarketState>
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        MarketItemCard(dto, viewModel, state)
    }
}
