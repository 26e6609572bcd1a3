/*
 * Keeps the blackjack screen's state in one StateFlow and changes it only through repository
 * calls. refresh runs at creation and loads stake limits, any resumable round and the balance.
 * deal and playerAction set busy, send one request, and pass the returned round to apply. Failures
 * clear busy and store the message from ApiException.from.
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
import ru.sellara.app.data.net.BlackjackRoundDto
import ru.sellara.app.data.repo.GamesRepository
import ru.sellara.app.data.repo.WalletRepository
import ru.sellara.app.domain.Money

class BlackjackViewModel(
  private val games: GamesRepository,
  private val wallet: WalletRepository,
) : ViewModel() {

  private val _state = MutableStateFlow(BlackjackUiState())
  val state: StateFlow<BlackjackUiState> = _state.asStateFlow()

  init {
    // Loads limits and balance as soon as the ViewModel is created.
    refresh()
  }

  /** Pulls the catalog (limits + a resumable hand), then the balance. */
  fun refresh() {
    viewModelScope.launch {
      runCatching {
        val info = games.catalog()
        // Only the first component of the balance result is kept.
        val balance = wallet.balance().first
        info to balance
      }.onSuccess { (info, balance) ->
        _state.update {
          // Each catalog value falls back to the current one when it is absent or unparsable, so a
          // partial response keeps the existing limits or round.
          it.copy(
            balance = balance,
            round = info.activeRound ?: it.round,
            minStake = Money.parse(info.minStake) ?: it.minStake,
            maxStake = Money.parse(info.limits.singleStakeMax) ?: it.maxStake,
          )
        }
      }.onFailure { e -> _state.update { it.copy(error = ApiException.from(e).message) } }
    }
  }

  /**
   * Picking a chip also clears any error shown.
   */
  fun selectChip(value: Int) = _state.update { it.copy(chip = value, error = null) }

  fun deal() {
    // The stake is read from this snapshot, the same one canDeal checked, even if the chip changes
    // before the request runs.
    val s = _state.value
    if (!s.canDeal) return
    viewModelScope.launch {
      // Keep the balance visible across the deal — `busy` disables the
      // controls instead of wiping it.
      _state.update { it.copy(busy = true, error = null, round = null) }
      runCatching { games.deal(s.stake) }
        .onSuccess { apply(it) }
        .onFailure { e -> _state.update { st -> st.copy(busy = false, error = ApiException.from(e).message) } }
    }
  }

  fun playerAction(action: String) {
    val round = _state.value.round ?: return
    // Does nothing when the round is finished or a request is already in flight.
    if (round.finished || _state.value.busy) return
    viewModelScope.launch {
      _state.update { it.copy(busy = true, error = null) }
      runCatching { games.act(round.roundId, action) }
        .onSuccess { apply(it) }
        .onFailure { e -> _state.update { st -> st.copy(busy = false, error = ApiException.from(e).message) } }
    }
  }

  /**
   * Success path shared by deal and playerAction: stores the round, clears busy, and keeps the old
   * balance when balanceAfter is missing or unparsable.
   */
  private fun apply(round: BlackjackRoundDto) {
    _state.update {
      it.copy(round = round, balance = Money.parse(round.balanceAfter.orEmpty()) ?: it.balance, busy = false)
    }
  }
}
