/*
 * Loads the home screen data from the wallet and transfer repositories and publishes it through
 * state, with failure messages through error. refresh runs at construction and may be called
 * again; each call launches its own coroutine in viewModelScope. Operation records become
 * OperationUi rows with readable subtitles.
 */
package ru.sellara.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.net.OperationDto
import ru.sellara.app.data.repo.TransferRepository
import ru.sellara.app.data.repo.WalletRepository
import ru.sellara.app.domain.Money
import ru.sellara.app.ui.transfer.TransferViewModel

class HomeViewModel(
    private val wallet: WalletRepository,
    private val transfers: TransferRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // The four calls run one after another; if any throws, state stays unchanged and only
            // error is set via ApiException.from.
            runCatching {
                val profile = wallet.profile()
                val bal = wallet.balance()
                val ops = wallet.operations(20)
                val tariffs = transfers.tariffs(true)
                // Quad has four slots, so the operations and the unlock time share the last one as
                // a Pair.
                Quad(profile.displayName, bal.first, bal.second, ops to tariffs.outboundUnlocksAt)
            }.onSuccess { (name, balance, hold, opsAndUnlock) ->
                val (ops, unlocksAt) = opsAndUnlock
                // copy keeps fields this load does not set, such as bettingEnabled; userName keeps
                // the text before the first space, so "A B" gives "A".
                _state.update {
                    it.copy(
                        userName = name.substringBefore(' '),
                        balance = balance,
                        hold = hold,
                        operations = ops.map { op -> op.toUi() },
                        outboundLockedDays = TransferViewModel.daysUntil(unlocksAt),
                    )
                }
                // An earlier error is cleared only after a successful load.
                _error.value = null
            }.onFailure { _error.value = ApiException.from(it).message }
        }
    }

    /**
     * The id joins transaction id and direction, so "42" with "in" gives "42in" and one id with
     * two directions stays distinct; an unparseable amount shows as zero.
     */
    private fun OperationDto.toUi(): OperationUi = OperationUi(
        id = transactionId + direction,
        title = title,
        subtitle = comment ?: humanType(type),
        amount = Money.parse(amount) ?: Money.ZERO,
        incoming = direction == "in",
    )

    /**
     * Any unlisted type code falls back to the generic label.
     */
    private fun humanType(type: String): String = when (type) {
        "p2p_phone" -> "Перевод по телефону"
        "p2p_card" -> "Перевод по карте"
        "p2p_qr" -> "Оплата по QR"
        "burn" -> "Комиссия площадки"
        "signup_bonus" -> "Приветственный бонус"
        "bet_place" -> "Ставка"
        "bet_win" -> "Выигрыш"
        "deposit_open" -> "Открытие вклада"
        "deposit_close" -> "Закрытие вклада"
        "deposit_interest" -> "Проценты по вкладу"
        "escrow_release" -> "Безопасная сделка"
        else -> "Операция"
    }

    private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
}
