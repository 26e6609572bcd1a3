/*
 * Keeps the pawn screen's state in one PawnUiState held in a StateFlow, and every method changes
 * it through copy. Items and loans load together when the view model is created and again on each
 * refresh. The new-item form is edited one field at a time, and a photo upload fills newPhotoUrl
 * before submit sends it all. Submit and the row actions (accept, withdraw, redeem) all go through
 * act, which sets busyId, shows the block's returned text or the failure's message, and then
 * reloads both lists.
 */
package ru.sellara.app.ui.pawn

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.net.PawnItemDto
import ru.sellara.app.data.net.PawnLoanDto
import ru.sellara.app.data.repo.WalletRepository
import ru.sellara.app.domain.Money

class PawnViewModel(private val repository: WalletRepository) : ViewModel() {

    private val _state = MutableStateFlow(PawnUiState())
    val state: StateFlow<PawnUiState> = _state.asStateFlow()

    init {
        // Starts the first load at construction, so the screen does not have to ask for it.
        refresh()
    }

    /** Загрузить список вещей и ссуд. */
    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            // Both requests run in turn inside one runCatching, so if either one throws, neither
            // list is stored and the previous items and loans stay on screen.
            runCatching { repository.pawnItems() to repository.pawnLoans() }
                .onSuccess { (items, loans) ->
                    _state.update { it.copy(items = items, loans = loans, isLoading = false) }
                }
                .onFailure { e ->
                    _state.update { it.copy(isLoading = false, errorMessage = ApiException.from(e).message) }
                }
        }
    }

    fun onTabChange(tab: PawnTab) {
        // Changing tabs clears any error or result message that is showing.
        _state.update { it.copy(tab = tab, errorMessage = null, resultMessage = null) }
    }

    /**
     * Each edit is cut to a fixed length: 120 characters for the title and 1000 for the
     * description.
     */
    fun onTitleChange(v: String) = _state.update { it.copy(newTitle = v.take(120), errorMessage = null) }
    fun onDescriptionChange(v: String) = _state.update { it.copy(newDescription = v.take(1000), errorMessage = null) }
    fun setNewDeclaredValue(v: String) =
        _state.update {
            // Keeps only digits, commas and dots, then at most 12 characters. For example, "1
            // 500,50 ₽" becomes "1500,50".
            it.copy(
                newDeclaredValue = v.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(12),
                errorMessage = null,
            )
        }
    fun setNewKind(v: String) = _state.update { it.copy(newKind = v, errorMessage = null) }

    fun uploadPhoto(bytes: ByteArray) {
        viewModelScope.launch {
            // uploadingPhoto stays true until the upload either succeeds or fails.
            _state.update { it.copy(uploadingPhoto = true, errorMessage = null) }
            runCatching { repository.uploadPawnPhoto(bytes) }
                .onSuccess { dto ->
                    _state.update { it.copy(newPhotoUrl = dto.url, uploadingPhoto = false) }
                }
                .onFailure { e ->
                    _state.update { it.copy(uploadingPhoto = false, errorMessage = ApiException.from(e).message) }
                }
        }
    }

    fun clearPhoto() = _state.update { it.copy(newPhotoUrl = null) }

    fun submit() {
        // The form is read once here, so edits made while the request is running are not sent.
        val current = _state.value
        if (!current.canSubmit) return
        act(action = "new") {
            repository.submitPawnItem(
                title = current.newTitle.trim(),
                description = current.newDescription.trim(),
                declaredValue = current.declaredValue!!,
                category = current.newKind,
                photoUrl = current.newPhotoUrl,
            )
            // On success, the title, description, value and photo are cleared, the kind keeps its
            // last value, and the view returns to the items tab.
            _state.update {
                it.copy(
                    tab = PawnTab.ITEMS,
                    newTitle = "",
                    newDescription = "",
                    newDeclaredValue = "",
                    newPhotoUrl = null,
                )
            }
            "Вещь отправлена оценщику. Ответ придёт в раздел «Мои вещи»."
        }
    }

    fun acceptOffer(item: PawnItemDto) {
        // The item id goes into busyId, so the busy state can be tied to one row.
        act(action = item.itemId) {
            val loan = repository.acceptPawnOffer(item.itemId)
            // The tab changes before the message is built. The returned string becomes
            // resultMessage in act.
            _state.update { it.copy(tab = PawnTab.LOANS) }
            val issued = Money.parse(loan.issued)
            "Получено ${issued?.format()}. Выкупить вещь нужно до ${loan.dueOn}."
        }
    }

    fun withdraw(item: PawnItemDto) {
        act(action = item.itemId) {
            repository.withdrawPawnItem(item.itemId)
            "Заявка отозвана."
        }
    }

    fun redeem(loan: PawnLoanDto) {
        act(action = loan.loanId) {
            val result = repository.redeemPawnLoan(loan.loanId)
            // Paid and interest are parsed and formatted one at a time for the message.
            val paid = Money.parse(result.paid)?.format()
            val interest = Money.parse(result.interest)?.format()
            "Вещь выкуплена за $paid, из них проценты — $interest."
        }
    }

    /** Выполняет [block], помечая [action] как выполняемое действие, и затем перезагружает списки. */
    private fun act(action: String, block: suspend () -> String) {
        // Only one busyId is held at a time, so starting a second action replaces the marker of
        // the first.
        viewModelScope.launch {
            _state.update { it.copy(busyId = action, errorMessage = null, resultMessage = null) }
            runCatching { block() }
                .onSuccess { message ->
                    _state.update { it.copy(busyId = null, resultMessage = message) }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(busyId = null, errorMessage = ApiException.from(e).message)
                    }
                }
            // Runs after both success and failure, so the lists are reloaded whatever the outcome.
            refresh()
        }
    }
}
