/*
 * Holds the betting screen's state in one StateFlow and changes it only through copy-based
 * updates. refresh loads the profile and, only when age is confirmed, also loads the matches and
 * the user's bets. confirmAge, a successful bet and an odds_changed failure each end by calling
 * refresh. A bet needs a selected match and odds pair plus a non-null stake derived from
 * stakeInput. Repository failures are turned into a text via ApiException.from and stored in
 * error.
 */
package ru.sellara.app.ui.betting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.net.MatchDto
import ru.sellara.app.data.net.OddsDto
import ru.sellara.app.data.repo.WalletRepository
import ru.sellara.app.domain.Money

class BettingViewModel(private val repository: WalletRepository) : ViewModel() {
    private val _state = MutableStateFlow(BettingUiState())
    val state: StateFlow<BettingUiState> = _state.asStateFlow()

    /**
     * Loading starts as soon as the view model is created, so the screen does not need to trigger
     * the first load.
     */
    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            runCatching {
                val profile = repository.profile()
                // Without age confirmation no match or bet request is made, and both lists become
                // empty.
                val matches = if (profile.ageConfirmed) repository.matches() else emptyList()
                val bets = if (profile.ageConfirmed) repository.myBets() else emptyList()
                Triple(profile.ageConfirmed, matches, bets)
            }.onSuccess { (ageConfirmed, matches, bets) ->
                _state.update { it.copy(loading = false, ageConfirmed = ageConfirmed, matches = matches, bets = bets) }
            }.onFailure { throwable ->
                _state.update { it.copy(loading = false, error = ApiException.from(throwable).message) }
            }
        }
    }

    fun confirmAge() {
        viewModelScope.launch {
            runCatching { repository.confirmAge() }
                .onSuccess {
                    // ageConfirmed is set before refresh so the screen switches at once, while
                    // refresh then reloads matches and bets.
                    _state.update { it.copy(ageConfirmed = true) }
                    refresh()
                }
                .onFailure { throwable ->
                    _state.update { it.copy(error = ApiException.from(throwable).message) }
                }
        }
    }

    fun onTabChange(tab: BettingTab) {
        _state.update { it.copy(tab = tab, error = null, message = null) }
    }

    fun select(match: MatchDto, odds: OddsDto) {
        _state.update { it.copy(selected = match to odds, error = null, message = null) }
    }

    fun onStakeChanged(v: String) {
        // Keeps digits, commas and dots, capped at 10 characters; for example "1 50,5р" becomes
        // "150,5".
        val filtered = v.filter { it.isDigit() || it == ',' || it == '.' }.take(10)
        _state.update { it.copy(stakeInput = filtered, error = null) }
    }

    fun placeBet() {
        val current = _state.value
        // Works on a snapshot of the state; with no selection or a null stake the call returns and
        // no request is sent.
        val selected = current.selected ?: return
        val (_, odds) = selected
        val stake = current.stake ?: return

        viewModelScope.launch {
            _state.update { it.copy(submitting = true, error = null, message = null) }
            // The price the user saw is sent with the odds id, so a mismatch can come back as the
            // odds_changed error handled below.
            runCatching { repository.placeBet(odds.oddsId, stake, odds.price) }
                .onSuccess { bet ->
                    val staked = Money.parse(bet.stake)?.format()
                    _state.update {
                        it.copy(
                            submitting = false,
                            selected = null,
                            stakeInput = "",
                            message = "Ставка принята: $staked по коэффициенту ${bet.price}",
                            tab = BettingTab.MY_BETS,
                        )
                    }
                    // Reloads so the new bet appears under MY_BETS, the tab set just above.
                    refresh()
                }
                .onFailure { throwable ->
                    val api = ApiException.from(throwable)
                    _state.update { it.copy(submitting = false, error = api.message) }
                    // Stale odds: reload so the user sees the current prices
                    if (api.code == "odds_changed") refresh()
                }
        }
    }
}
