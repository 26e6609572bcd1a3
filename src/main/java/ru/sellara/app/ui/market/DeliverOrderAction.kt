/*
 * Binds one order to the view model's deliver call as a no-argument callback.
 */
package ru.sellara.app.ui.market

import ru.sellara.app.data.net.MarketOrderDto

/** Обработчик доставки ордера. */
internal class DeliverOrderAction(
    private val viewModel: MarketViewModel,
    private val order: MarketOrderDto,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.deliver(order)
    }
}
