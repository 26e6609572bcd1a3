/*
 * Keeps the market screen's state in one StateFlow and changes it from repository calls run in the
 * view model's coroutine scope. Loading fetches the items for the current query and the user's
 * orders. The four order actions share one helper. That helper marks the affected key as pending,
 * turns the outcome into a result message or an error text, and then reloads. Every write goes
 * through update on the flow.
 */
package ru.sellara.app.ui.market

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.net.MarketItemDto
import ru.sellara.app.data.net.MarketOrderDto
import ru.sellara.app.data.repo.WalletRepository
import ru.sellara.app.domain.Money

class MarketViewModel(private val repository: WalletRepository) : ViewModel() {
    private val _state = MutableStateFlow(MarketUiState())
    val state: StateFlow<MarketUiState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // Items and orders are fetched one after the other. If either call fails, the earlier
            // lists stay in place and only loading and the error text change.
            runCatching { repository.marketItems(_state.value.query) to repository.orders() }
                .onSuccess { (items, orders) ->
                    _state.update { it.copy(items = items, orders = orders, loading = false) }
                }
                .onFailure { error -> _state.update { it.copy(loading = false, error = ApiException.from(error).message) } }
        }
    }

    fun onTabChange(tab: MarketTab) = _state.update { it.copy(tab = tab, error = null, resultMessage = null) }
    /**
     * The query is cut to 64 characters and is used only on the next refresh or search.
     */
    fun onQueryChange(value: String) = _state.update { it.copy(query = value.take(64)) }
    fun search() = refresh()

    fun buy(item: MarketItemDto) = act(item.itemId) {
        val order = repository.orderItem(item.itemId)
        "Деньги зарезервированы: ${Money.parse(order.amount)?.format()}. Подтвердите получение, когда работа будет сделана."
    }

    fun deliver(order: MarketOrderDto) = act(order.orderId) {
        repository.deliver(order.orderId)
        "Отмечено как выполненное. Ждём подтверждения покупателя."
    }

    fun complete(order: MarketOrderDto) = act(order.orderId) {
        // If paidToSeller is missing, it is shown as zero.
        val result = repository.complete(order.orderId)
        "Сделка закрыта, продавцу ушло ${Money.parse(result.paidToSeller ?: "0")?.format()}."
    }

    fun cancel(order: MarketOrderDto) = act(order.orderId) {
        repository.cancel(order.orderId)
        "Сделка отменена, заморозка снята."
    }

    /**
     * pendingOrderKey holds an item id for buy and an order id for the other actions. Starting an
     * action clears any earlier message or error.
     */
    private fun act(orderKey: String, block: suspend () -> String) {
        viewModelScope.launch {
            _state.update { it.copy(pendingOrderKey = orderKey, error = null, resultMessage = null) }
            runCatching { block() }
                .onSuccess { message -> _state.update { it.copy(pendingOrderKey = null, resultMessage = message) } }
                .onFailure { error -> _state.update { it.copy(pendingOrderKey = null, error = ApiException.from(error).message) } }
            // This reload runs after both success and failure, in a coroutine of its own.
            refresh()
        }
    }
}
