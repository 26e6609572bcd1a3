/*
 * Holds the roulette screen state in one immutable RouletteUiState behind a StateFlow, replacing
 * it through update on every change. refresh loads stake limits and balance; place, remove and
 * clear edit the per-spot bets; spin sends them all in one request. The server result is parked as
 * pending and spinToken is bumped so the UI can animate the wheel. Only onWheelSettled, called
 * after that animation, applies the result and new balance and clears the bets.
 */
package ru.sellara.app.ui.games

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.net.RouletteBetDto
import ru.sellara.app.data.net.SpinResultDto
import ru.sellara.app.data.repo.GamesRepository
import ru.sellara.app.data.repo.WalletRepository
import ru.sellara.app.domain.Money

/** ui-state рулетки. Ставки хранятся явно (спот → сумма). */
data class RouletteUiState(
    val balance: Money = Money.ZERO,
    val chip: Int = 100,         // выбранный размер "фишки"
    val bets: Map<BetSpot, Money> = emptyMap(),
    val minStake: Money = Money.ZERO,
    val maxStake: Money = Money.ZERO,
    val spinning: Boolean = false,
    /** Результат, пришедший с сервера, но ещё не отыгранный колесом. */
    val pending: SpinResultDto? = null,
    val lastResult: SpinResultDto? = null,
    /** Счётчик для запуска анимации колеса */
    val spinToken: Long = 0,
    val error: String? = null,
) {
    /**
     * An empty map sums to Money.ZERO; 200 on one spot and 300 on another give 500.
     */
    val totalStake: Money get() = bets.values.fold(Money.ZERO) { acc, m -> acc + m }
    /**
     * Both limits are inclusive: with min 10 and max 1000, a 500 total passes and 1001 fails.
     */
    val canSpin: Boolean get() = bets.isNotEmpty() && !spinning && totalStake >= minStake && totalStake <= maxStake
}

/**
 * Рулетка: ставки → спин → колесо крутится → высвечивается результат → баланс.
 */
class RouletteViewModel(
    private val games: GamesRepository,
    private val wallet: WalletRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(RouletteUiState())
    val state: StateFlow<RouletteUiState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            runCatching {
                // Catalog and balance are fetched one after the other; a failure in either leaves
                // the limits and balance unchanged and sets only error.
                val catalog = games.catalog()
                val (balance, _) = wallet.balance()
                catalog to balance
            }.onSuccess { (catalogDto, balance) ->
                _state.update {
                    // A limit that does not parse keeps its previous value.
                    it.copy(
                        balance = balance,
                        minStake = Money.parse(catalogDto.minStake) ?: it.minStake,
                        maxStake = Money.parse(catalogDto.limits.singleStakeMax) ?: it.maxStake,
                    )
                }
            }.onFailure { e -> _state.update { it.copy(error = ApiException.from(e).message) } }
        }
    }

    fun selectChip(value: Int) = _state.update { it.copy(chip = value) }

    /** Постановка фишки на спот. */
    fun place(spot: BetSpot) {
        // A chip whose string does not parse to Money makes the tap do nothing.
        val add = Money.parse(_state.value.chip.toString()) ?: return
        _state.update {
            // Bets are frozen while a spin is in flight.
            if (it.spinning) return@update it
            val current = it.bets[spot] ?: Money.ZERO
            // Chips stack: with 200 already on a spot and chip 100, the spot holds 300.
            it.copy(bets = it.bets + (spot to (current + add)), lastResult = null, error = null)
        }
    }

    /** Снять ставку со спота целиком. */
    fun remove(spot: BetSpot) = _state.update { it.copy(bets = it.bets - spot) }

    fun clear() = _state.update { it.copy(bets = emptyMap(), error = null) }

    /** Крутануть. Отправляем все ставки одним запросом. */
    fun spin() {
        val s = _state.value
        if (!s.canSpin) return
        val payload = s.bets.map { (spot, money) ->
            RouletteBetDto(type = spot.type, value = spot.value, amount = money.toApiString())
        }
        viewModelScope.launch {
            _state.update { it.copy(spinning = true, lastResult = null, error = null) }
            // On success spinning stays true and the result waits in pending until the wheel
            // stops; on failure spinning is reset and the bets remain for another try.
            runCatching { games.spin(payload) }.onSuccess { result ->
                _state.update { it.copy(pending = result, spinToken = it.spinToken + 1) }
            }.onFailure { e ->
                _state.update { it.copy(spinning = false, error = ApiException.from(e).message) }
            }
        }
    }

    /**
     * Колесо отыграло анимацию. Сбрасываем ставки, выставляем результат и баланс —
     * теперь, когда UI это "увидел".
     */
    fun onWheelSettled() {
        _state.update { st ->
            val r = st.pending ?: return@update st.copy(spinning = false)
            st.copy(
                pending = null,
                lastResult = r,
                balance = Money.parse(r.balanceAfter) ?: st.balance,
                bets = emptyMap(),
                spinning = false,
            )
        }
    }
}
