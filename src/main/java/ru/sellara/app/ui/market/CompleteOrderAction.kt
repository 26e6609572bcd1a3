/*
 * Binds one order to the view model's complete call as a no-argument callback.
 */
package ru.sellara.app.ui.market

import ru.sellara.app.data.net.MarketOrderDto

/** Обработчик завершения ордера. */
internal class CompleteOrderAction(
    private val viewModel: MarketViewModel,
    private val order: MarketOrderDto,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.complete(order)
    }
}
