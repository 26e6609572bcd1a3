package ru.sellara.app.ui.market

import ru.sellara.app.data.net.MarketItemDto
import ru.sellara.app.data.net.MarketOrderDto

/**
 * Starts as loading with empty lists; pendingOrderKey can mark only one order at once.
 */
data class MarketUiState(
    val tab: MarketTab = MarketTab.FEED,
    val query: String = "",
    val items: List<MarketItemDto> = emptyList(),
    val orders: List<MarketOrderDto> = emptyList(),
    val loading: Boolean = true,
    val pendingOrderKey: String? = null,
    val error: String? = null,
    val resultMessage: String? = null,
)
