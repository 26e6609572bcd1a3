package ru.sellara.app.ui.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import ru.sellara.app.data.net.MarketOrderDto

/**
 * Order rows match item rows only while this 20dp shape and surface colour stay equal to
 * MarketItemRow's.
 */
@Composable
internal fun LazyItemScope.MarketOrderRow(
    dto: MarketOrderDto,
    viewModel: MarketViewModel,
    state: State<MarketState>
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        MarketOrderCard(dto, viewModel, state)
    }
}
