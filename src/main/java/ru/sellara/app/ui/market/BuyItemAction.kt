/*
 * Wraps a purchase of one item as a no-argument callback that calls MarketViewModel.buy when
 * invoked.
 */
package ru.sellara.app.ui.market

import ru.sellara.app.data.net.MarketItemDto

/** Обработчик покупки товара. */
internal class BuyItemAction(
    private val viewModel: MarketViewModel,
    private val item: MarketItemDto,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.buy(item)
    }
}
