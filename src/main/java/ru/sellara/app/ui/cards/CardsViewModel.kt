/*
 * Keeps the cards screen state in one StateFlow that every action changes with copy, and loads the
 * card list on construction. Issue and block set busy, call the repository, then reload the list
 * on success. Reveal stores the card id with its PAN. Failures become a message through
 * ApiException.from. justIssued and revealed stay set until dismissIssued or hideRevealed clears
 * them.
 */
package ru.sellara.app.ui.cards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.net.CardDto
import ru.sellara.app.data.repo.WalletRepository

class CardsViewModel(private val repository: WalletRepository) : ViewModel() {
    private val _state = MutableStateFlow(CardsUiState())
    val state: StateFlow<CardsUiState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // The initial state already has loading true, but later calls need this line to show
            // loading again.
            _state.update { it.copy(loading = true) }
            runCatching { repository.cards() }
                .onSuccess { cards -> _state.update { it.copy(loading = false, cards = cards) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = ApiException.from(e).message) } }
        }
    }

    fun issue() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            runCatching { repository.issueCard() }
                .onSuccess { v ->
                    _state.update { it.copy(busy = false, justIssued = v) }
                    // Runs in its own coroutine, so busy is cleared before the new list arrives.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(busy = false, error = ApiException.from(e).message) } }
        }
    }

    fun reveal(card: CardDto) {
        viewModelScope.launch {
            // Leaves busy unchanged, so a reveal never blocks other buttons.
            runCatching { repository.revealCard(card.cardId) }
                .onSuccess { pan -> _state.update { it.copy(revealed = card.cardId to pan) } }
                .onFailure { e -> _state.update { it.copy(error = ApiException.from(e).message) } }
        }
    }

    fun block(card: CardDto) {
        viewModelScope.launch {
            // Unlike issue, this keeps any earlier error.
            _state.update { it.copy(busy = true) }
            runCatching { repository.blockCard(card.cardId) }
                .onSuccess { _state.update { it.copy(busy = false) }; refresh() }
                .onFailure { e -> _state.update { it.copy(busy = false, error = ApiException.from(e).message) } }
        }
    }

    fun dismissIssued() = _state.update { it.copy(justIssued = null) }
    fun hideRevealed() = _state.update { it.copy(revealed = null) }
}
