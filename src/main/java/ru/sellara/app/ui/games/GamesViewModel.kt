/*
 * Drives a games hub screen by keeping one GamesUiState in a StateFlow and changing it from
 * coroutines in viewModelScope. refresh, which runs on creation, loads the profile, catalog,
 * balance and history one after another and merges them into the state in a single update. The
 * other actions call one repository method each, set and then clear the rotating flag around the
 * call, and write either the result and a notice or an error message produced by
 * ApiException.from. confirmAge and rotateSeed call refresh again after they succeed.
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
import ru.sellara.app.data.net.GameRoundDto
import ru.sellara.app.data.net.GamesCatalogDto
import ru.sellara.app.data.repo.GamesRepository
import ru.sellara.app.data.repo.WalletRepository
import ru.sellara.app.domain.Money

class GamesViewModel(
    private val games: GamesRepository,
    private val wallet: WalletRepository,
) : ViewModel() {

    /**
     * Only this class writes the private mutable flow, and the UI reads it through state.
     */
    private val _state = MutableStateFlow(GamesUiState())
    val state: StateFlow<GamesUiState> = _state.asStateFlow()

    init {
        // Loading starts as soon as the view model is created.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            runCatching {
                val profile = wallet.profile()
                val catalog = games.catalog()
                // Only the first part of the returned pair is kept as the balance.
                val balance = wallet.balance().first
                // A failed history load becomes an empty list, so the hub still shows, but a
                // failure in profile, catalog or balance turns the whole refresh into an error.
                val history = runCatching { games.history(20) }.getOrElse { emptyList() }
                HubData(profile.ageConfirmed, catalog, balance, history)
            }.onSuccess { d ->
                _state.update {
                    // hasActiveRound only records whether the catalog has an activeRound; the
                    // round itself is not stored.
                    it.copy(
                        loading = false,
                        enabled = d.catalog.enabled,
                        ageConfirmed = d.ageConfirmed,
                        balance = d.balance,
                        limits = d.catalog.limits,
                        fairness = d.catalog.fairness,
                        history = d.history,
                        hasActiveRound = d.catalog.activeRound != null,
                    )
                }
            }.onFailure { e -> _state.update { it.copy(loading = false, error = ApiException.from(e).message) } }
        }
    }

    fun confirmAge() {
        viewModelScope.launch {
            // On success the state is not changed here, because refresh reads the new ageConfirmed
            // from the profile.
            runCatching { wallet.confirmAge() }
                .onSuccess { refresh() }
                .onFailure { e -> _state.update { it.copy(error = ApiException.from(e).message) } }
        }
    }

    fun rotateSeed() {
        viewModelScope.launch {
            // rotating works as a shared busy flag for the seed, limit and self-exclusion actions,
            // and clearing error and notice first leaves only this action's outcome visible.
            _state.update { it.copy(rotating = true, error = null, notice = null) }
            runCatching { games.rotateSeed() }
                .onSuccess { rotation ->
                    _state.update {
                        it.copy(
                            rotating = false,
                            seedRevealed = rotation.revealed,
                            notice = "Сид раскрыт — прошлые раунды теперь можно пересчитать",
                        )
                    }
                    // refresh's copy leaves notice and seedRevealed untouched, so both survive the
                    // reload.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(rotating = false, error = ApiException.from(e).message) } }
        }
    }

    fun tightenLimits(singleStake: String?, dailyLoss: String?) {
        viewModelScope.launch {
            _state.update { it.copy(rotating = true, error = null, notice = null) }
            // Null limit strings go to the repository unchanged, and the limits it returns replace
            // the ones in the state.
            runCatching { games.updateLimits(singleStake, dailyLoss) }
                .onSuccess { lim ->
                    _state.update { it.copy(rotating = false, limits = lim, notice = "Лимиты сохранены") }
                }
                .onFailure { e -> _state.update { it.copy(rotating = false, error = ApiException.from(e).message) } }
        }
    }

    /** Самоисключение из игр на N дней. */
    fun selfExclude(days: Int) {
        viewModelScope.launch {
            _state.update { it.copy(rotating = true, error = null, notice = null) }
            runCatching { games.selfExclude(days) }
                .onSuccess { lim ->
                    _state.update {
                        // The notice shows the selfExcludedUntil value exactly as it arrives in
                        // the returned limits.
                        it.copy(rotating = false, limits = lim, notice = "Раздел закрыт до ${lim.selfExcludedUntil}")
                    }
                }
                .onFailure { e -> _state.update { it.copy(rotating = false, error = ApiException.from(e).message) } }
        }
    }

    /**
     * Bundles the four loaded values so the runCatching block yields one result for onSuccess.
     */
    private data class HubData(
        val ageConfirmed: Boolean,
        val catalog: GamesCatalogDto,
        val balance: Money,
        val history: List<GameRoundDto>,
    )
}
