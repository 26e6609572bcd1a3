/*
 * Holds the process-wide dependency graph. init builds one SessionStore, one ApiService and the
 * repositories on top of it, and factory builds each view model from those repositories. init has
 * to run before any accessor or the factory is used; otherwise the accessors throw
 * IllegalStateException. All repositories share the same ApiService, and AuthRepository and the
 * network stack share the same SessionStore. Session expiry reported by the network layer is
 * routed through the mutable onSessionExpired, which KrApp points at its AuthViewModel.
 */
package ru.sellara.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.sellara.app.data.net.NetworkModule
import ru.sellara.app.data.repo.AuthRepository
import ru.sellara.app.data.repo.GamesRepository
import ru.sellara.app.data.repo.SessionStore
import ru.sellara.app.data.repo.TransferRepository
import ru.sellara.app.data.repo.WalletRepository
import ru.sellara.app.data.net.ApiService
import ru.sellara.app.ui.auth.AuthViewModel
import ru.sellara.app.ui.betting.BettingViewModel
import ru.sellara.app.ui.cards.CardsViewModel
import ru.sellara.app.ui.deposits.DepositsViewModel
import ru.sellara.app.ui.games.BlackjackViewModel
import ru.sellara.app.ui.games.GamesViewModel
import ru.sellara.app.ui.games.RouletteViewModel
import ru.sellara.app.ui.home.HomeViewModel
import ru.sellara.app.ui.market.MarketViewModel
import ru.sellara.app.ui.pawn.PawnViewModel
import ru.sellara.app.ui.qr.ReceiveQrViewModel
import ru.sellara.app.ui.transfer.TransferViewModel

/**
 * Минимальный ручной DI: отдаёт HTTP-стек и репозитории; ViewModel'и строятся через [factory].
 */
object ServiceLocator {
    /**
     * Each field stays null until init fills it, and the accessors below turn that null into an
     * error.
     */
    @Volatile private var session: SessionStore? = null
    @Volatile private var api: ApiService? = null
    @Volatile private var auth: AuthRepository? = null
    @Volatile private var transfers: TransferRepository? = null
    @Volatile private var wallet: WalletRepository? = null
    @Volatile private var games: GamesRepository? = null

    /**
     * Колбэк истечения сессии. Сетевой слой читает текущее значение при каждом вызове,
     * поэтому его можно задать и после [init].
     */
    var onSessionExpired: () -> Unit = {}

    /** Строит зависимости один раз за жизнь процесса из [context]; повторные вызовы — no-op. */
    fun init(context: Context) {
        // Fast path without the lock once the graph exists, so repeated calls from the application
        // and the activity cost only a read.
        if (api != null) return
        synchronized(this) {
            // Checked again under the lock, so two threads racing through the first check still
            // build only one stack.
            if (api != null) return
            // Only the application context goes into SessionStore, so the process-lived store
            // never keeps an activity alive.
            val appContext = context.applicationContext
            val store = SessionStore(appContext)
            val newApi = NetworkModule.api(
                NetworkModule.retrofit(
                    // The system property sellara.api.url, when set, points the app at another backend.
                    System.getProperty("sellara.api.url") ?: "https://wallet-api.example/api/v1/",
                    store,
                    BuildConfig.VERSION_NAME,
                    BuildConfig.DEBUG,
                    { onSessionExpired() },
                ),
            )
            session = store
            api = newApi
            // All repositories wrap the same newApi instance, so they share one HTTP stack and one
            // session.
            transfers = TransferRepository(newApi)
            wallet = WalletRepository(newApi)
            auth = AuthRepository(newApi, store)
            games = GamesRepository(newApi)
        }
    }

    /**
     * Branches are tried in order. isAssignableFrom is true when the requested class is the listed
     * class or one of its supertypes, so the first match wins. Any other class throws
     * IllegalArgumentException. Each call builds a new instance; reuse comes from the
     * ViewModelStore that asks for it.
     */
    val factory: ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val model: ViewModel = when {
                    modelClass.isAssignableFrom(AuthViewModel::class.java) ->
                        AuthViewModel(authRepository())
                    modelClass.isAssignableFrom(HomeViewModel::class.java) ->
                        HomeViewModel(walletRepository(), transferRepository())
                    modelClass.isAssignableFrom(TransferViewModel::class.java) ->
                        TransferViewModel(transferRepository())
                    modelClass.isAssignableFrom(ReceiveQrViewModel::class.java) ->
                        ReceiveQrViewModel(transferRepository())
                    modelClass.isAssignableFrom(DepositsViewModel::class.java) ->
                        DepositsViewModel(walletRepository())
                    modelClass.isAssignableFrom(MarketViewModel::class.java) ->
                        MarketViewModel(walletRepository())
                    modelClass.isAssignableFrom(PawnViewModel::class.java) ->
                        PawnViewModel(walletRepository())
                    modelClass.isAssignableFrom(CardsViewModel::class.java) ->
                        CardsViewModel(walletRepository())
                    modelClass.isAssignableFrom(BettingViewModel::class.java) ->
                        BettingViewModel(walletRepository())
                    modelClass.isAssignableFrom(GamesViewModel::class.java) ->
                        GamesViewModel(gamesRepository(), walletRepository())
                    modelClass.isAssignableFrom(RouletteViewModel::class.java) ->
                        RouletteViewModel(gamesRepository(), walletRepository())
                    modelClass.isAssignableFrom(BlackjackViewModel::class.java) ->
                        BlackjackViewModel(gamesRepository(), walletRepository())
                    else -> throw IllegalArgumentException("Неизвестная ViewModel: " + modelClass.name)
                }
                // The cast holds because the matched branch built a model whose class is
                // modelClass or a subtype of it.
                return model as T
            }
        }

    /**
     * checkNotNull throws IllegalStateException with the given message when init has not run yet.
     * The same applies to every accessor below.
     */
    fun sessionStore(): SessionStore = checkNotNull(session) { "ServiceLocator.init() не вызван" }

    fun authRepository(): AuthRepository = checkNotNull(auth) { "ServiceLocator.init() не вызван" }

    fun walletRepository(): WalletRepository = checkNotNull(wallet) { "ServiceLocator.init() не вызван" }

    fun transferRepository(): TransferRepository = checkNotNull(transfers) { "ServiceLocator.init() не вызван" }

    fun gamesRepository(): GamesRepository = checkNotNull(games) { "ServiceLocator.init() не вызван" }
}
