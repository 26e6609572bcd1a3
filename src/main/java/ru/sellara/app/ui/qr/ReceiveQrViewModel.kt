/*
 * Keeps the receive-QR screen state in a StateFlow that observers read but cannot change. The
 * input handlers clean the amount and comment text. generate() parses the amount and asks the
 * repository for a QR payload. It then stores either the payload or an error message.
 */
package ru.sellara.app.ui.qr

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.repo.TransferRepository
import ru.sellara.app.domain.Money

class ReceiveQrViewModel(private val repository: TransferRepository) : ViewModel() {

    private val _state = MutableStateFlow(ReceiveQrUiState())
    val state: StateFlow<ReceiveQrUiState> = _state.asStateFlow()

    /**
     * Drops every character except digits, commas and dots, so "1 250,50 р" becomes "1250,50";
     * Money.parse gets the rest.
     */
    fun onAmountChange(input: String) = _state.update {
        it.copy(amountInput = input.filter { c -> c.isDigit() || c == ',' || c == '.' })
    }

    fun onCommentChange(text: String) = _state.update { it.copy(comment = text.take(140)) }

    fun generate() {
        viewModelScope.launch {
            // Clears the previous error before the attempt, but the old payload stays until a new
            // one replaces it.
            _state.update { it.copy(loading = true, error = null) }
            runCatching {
                // Amount and comment are read when the coroutine runs, and a parse failure goes to
                // onFailure just like a repository error.
                val amount = Money.parse(_state.value.amountInput)
                repository.createQr(amount, _state.value.comment)
            }
                .onSuccess { payload -> _state.update { it.copy(loading = false, payload = payload) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = ApiException.from(e).message) } }
        }
    }
}
