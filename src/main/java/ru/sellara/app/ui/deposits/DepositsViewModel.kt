/*
 * Holds the deposits screen state in one StateFlow that the UI reads while every change goes
 * through update. refresh loads products, deposits and balance one after another and merges them
 * into the previous state. open and close each send one repository request, then report a message
 * or error. On success they call refresh, so the lists and balance are reloaded from the
 * repository rather than patched locally.
 */
package ru.sellara.app.ui.deposits

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.net.DepositProductDto
import ru.sellara.app.data.repo.WalletRepository
import ru.sellara.app.domain.Money

/**
 * Deposits screen. Two things on it: the list of deposits we're running, and
 * the form to open a new one. Several calls, one state object.
 */
class DepositsViewModel(private val repository: WalletRepository) : ViewModel() {

    /**
     * Private and mutable; all writers use update, so coroutines that overlap read and replace the
     * state atomically.
     */
    private val _state = MutableStateFlow(DepositsUiState())
    val state: StateFlow<DepositsUiState> = _state.asStateFlow()

    init {
        // Loading starts as soon as the view model is constructed, before the UI subscribes.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            // If any of the three calls throws, none of the results are applied; only isLoading
            // and error change.
            runCatching {
                val products = repository.depositProducts()
                val deposits = repository.deposits()
                // Only the first component of what balance() returns is kept.
                val balance = repository.balance().first
                Triple(products, deposits, balance)
            }.onSuccess { (products, deposits, balance) ->
                _state.update { prev ->
                    // Keep the current choice, otherwise fall back to the first product.
                    val picked = prev.selected ?: products.firstOrNull()
                    prev.copy(
                        isLoading = false,
                        products = products,
                        deposits = deposits,
                        selected = picked,
                        balance = balance,
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, error = ApiException.from(e).message) }
            }
        }
    }

    fun select(product: DepositProductDto) {
        _state.update { it.copy(selected = product) }
    }

    fun onAmountChange(value: String) {
        // Keeps digits, commas and dots, capped at 12 characters, so "1 000,50 ₽" becomes
        // "1000,50".
        _state.update { it.copy(amountInput = value.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(12)) }
    }

    fun open() {
        // Reads one snapshot and returns silently when no product is selected, amount is null or
        // canOpen is false.
        val current = _state.value
        val product = current.selected ?: return
        val amount = current.amount ?: return
        if (!current.canOpen) return
        viewModelScope.launch {
            // Clears the previous error and message so only the outcome of this request is shown.
            _state.update { it.copy(isSubmitting = true, error = null, message = null) }
            runCatching {
                repository.openDeposit(product.code, amount)
            }.onSuccess { opened ->
                _state.update {
                    it.copy(
                        isSubmitting = false,
                        amountInput = "",
                        message = "Вклад открыт до ${opened.maturesOn}",
                    )
                }
                // Runs after the message is set, so the message stays while the lists reload.
                refresh()
            }.onFailure { e ->
                _state.update { it.copy(isSubmitting = false, error = ApiException.from(e).message) }
            }
        }
    }

    fun close(depositId: String) {
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, error = null, message = null) }
            runCatching {
                repository.closeDeposit(depositId)
            }.onSuccess { closed ->
                val penalty = Money.parse(closed.penalty)
                // The retained-interest note is added only when the penalty parses and is
                // positive; otherwise it is empty.
                val note = if (penalty != null && penalty.isPositive) {
                    " Удержано процентов: ${penalty.format()}."
                } else {
                    ""
                }
                _state.update {
                    it.copy(
                        isSubmitting = false,
                        message = "Вернулось ${Money.parse(closed.returned)?.format()}.$note",
                    )
                }
                refresh()
            }.onFailure { e ->
                _state.update { it.copy(isSubmitting = false, error = ApiException.from(e).message) }
            }
        }
    }
}
