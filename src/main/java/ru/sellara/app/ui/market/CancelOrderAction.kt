/*
 * Binds one order to the view model's cancel call as a no-argument callback.
 */
package ru.sellara.app.ui.market

import ru.sellara.app.data.net.MarketOrderDto

/** Обработчик отмены ордера. */
internal class CancelOrderAction(
    private val viewModel: MarketViewModel,
    private val order: MarketOrderDto,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cancel(order)
    }
}
