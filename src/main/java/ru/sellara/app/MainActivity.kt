/*
 * Hosts the app's Compose UI. The activity makes sure ServiceLocator is set up and shows KrApp,
 * which picks the sign-in screen or the signed-in shell from AuthViewModel's loggedIn state.
 * MainShell keeps remembered flags and an optional games route. On each composition it draws one
 * full-screen overlay, checked in a fixed order, or else the bottom-bar scaffold with the current
 * tab. Every view model comes from ServiceLocator.factory, and the shell's models live in a store
 * tied to one sign-in. Changing tabs refreshes that tab's model, and closing some overlays
 * refreshes the screens whose balances may have changed.
 */
package ru.sellara.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.sellara.app.ui.auth.AuthScreen
import ru.sellara.app.ui.auth.AuthViewModel
import ru.sellara.app.ui.betting.BettingScreen
import ru.sellara.app.ui.betting.BettingViewModel
import ru.sellara.app.ui.cards.CardsScreen
import ru.sellara.app.ui.cards.CardsViewModel
import ru.sellara.app.ui.deposits.DepositsScreen
import ru.sellara.app.ui.deposits.DepositsViewModel
import ru.sellara.app.ui.games.BlackjackScreen
import ru.sellara.app.ui.games.BlackjackViewModel
import ru.sellara.app.ui.games.GamesScreen
import ru.sellara.app.ui.games.GamesViewModel
import ru.sellara.app.ui.games.RouletteScreen
import ru.sellara.app.ui.games.RouletteViewModel
import ru.sellara.app.ui.home.HomeScreen
import ru.sellara.app.ui.home.HomeViewModel
import ru.sellara.app.ui.market.MarketScreen
import ru.sellara.app.ui.market.MarketViewModel
import ru.sellara.app.ui.pawn.PawnScreen
import ru.sellara.app.ui.pawn.PawnViewModel
import ru.sellara.app.ui.qr.ReceiveQrScreen
import ru.sellara.app.ui.qr.ReceiveQrViewModel
import ru.sellara.app.ui.scanner.QrScannerScreen
import ru.sellara.app.ui.transfer.TransferScreen
import ru.sellara.app.ui.transfer.TransferViewModel

// Зависимости (ApiService/SessionStore/AuthRepository) — через ручной DI ServiceLocator;
// ViewModel — через ServiceLocator.factory.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Гарантированная инициализация DI до первого setContent (вызов идемпотентен).
        ServiceLocator.init(applicationContext)
        // Everything the activity shows comes from KrApp, so login state, not the activity,
        // decides which screen appears.
        setContent {
            KrApp()
        }
    }
}

@Composable
fun KrApp() {
    // This call runs outside the shell's CompositionLocalProvider, so the model is held by the
    // activity's own store. It outlives each logout and keeps tracking login state across
    // sign-ins.
    val authModel: AuthViewModel = viewModel(factory = ServiceLocator.factory)
    val state by authModel.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so the callback is registered once while KrApp is composed. onDispose puts
    // back a no-op, so the process-wide locator stops calling into this model once KrApp leaves
    // composition.
    DisposableEffect(Unit) {
        ServiceLocator.onSessionExpired = { authModel.onSessionExpired() }
        onDispose { ServiceLocator.onSessionExpired = {} }
    }
    // Logging out removes MainShell from composition, so its remembered tab and overlay flags
    // start fresh on the next login. Its models live in a store of that sign-in's own, cleared when
    // the shell leaves, so they start fresh too.
    if (!state.loggedIn) {
        AuthScreen(authModel)
    } else {
        // remember keeps one owner for as long as the else branch stays composed. Logging out
        // disposes it, so each login gets a new, empty ViewModelStore.
        val shellOwner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
        // Clearing the store runs onCleared on every shell model when the signed-in branch leaves
        // composition, for example on logout.
        DisposableEffect(shellOwner) { onDispose { shellOwner.viewModelStore.clear() } }
        // Inside this provider, every viewModel() call in MainShell resolves against shellOwner
        // instead of the activity.
        CompositionLocalProvider(LocalViewModelStoreOwner provides shellOwner) {
            MainShell(onLogout = authModel::logout)
        }
    }
}

@Composable
private fun MainShell(onLogout: () -> Unit) {
    var tab by remember { mutableStateOf(Tab.HOME) }
    var scanning by remember { mutableStateOf(false) }
    var receiving by remember { mutableStateOf(false) }
    var showCards by remember { mutableStateOf(false) }
    var showBetting by remember { mutableStateOf(false) }
    // null while no games screen is open
    var gamesRoute by remember { mutableStateOf<GamesRoute?>(null) }
    // All shell models are fetched on every composition, even for screens not shown. Each one is
    // created once per store and then reused, so a screen keeps its state while it is hidden
    // behind an overlay or another tab.
    val homeModel: HomeViewModel = viewModel(factory = ServiceLocator.factory)
    val transferModel: TransferViewModel = viewModel(factory = ServiceLocator.factory)
    val receiveQrModel: ReceiveQrViewModel = viewModel(factory = ServiceLocator.factory)
    val depositsModel: DepositsViewModel = viewModel(factory = ServiceLocator.factory)
    val marketModel: MarketViewModel = viewModel(factory = ServiceLocator.factory)
    val pawnModel: PawnViewModel = viewModel(factory = ServiceLocator.factory)
    val cardsModel: CardsViewModel = viewModel(factory = ServiceLocator.factory)
    val bettingModel: BettingViewModel = viewModel(factory = ServiceLocator.factory)
    val gamesModel: GamesViewModel = viewModel(factory = ServiceLocator.factory)
    val rouletteModel: RouletteViewModel = viewModel(factory = ServiceLocator.factory)
    val blackjackModel: BlackjackViewModel = viewModel(factory = ServiceLocator.factory)
    val homeState by homeModel.state.collectAsStateWithLifecycle()

    // Runs on first composition and again whenever tab changes, so HOME refreshes right after
    // login. TRANSFER has no refresh and keeps whatever state transferModel already holds.
    LaunchedEffect(tab) {
        when (tab) {
            Tab.HOME -> homeModel.refresh()
            Tab.DEPOSITS -> depositsModel.refresh()
            Tab.MARKET -> marketModel.refresh()
            Tab.PAWN -> pawnModel.refresh()
            else -> {}
        }
    }

    // Overlays are checked in a fixed order: cards, betting, games, receive, then scanner. If
    // several flags were set, the first one wins. Each early return skips the Scaffold, so the
    // bottom bar is hidden while an overlay is open.
    if (showCards) {
        CardsScreen(cardsModel, onBack = { showCards = false })
        return
    }
    if (showBetting) {
        // Closing betting sets the flag back and refreshes home in the same click, since the tab
        // does not change and the LaunchedEffect would not re-run.
        BettingScreen(bettingModel, onBack = { showBetting = false; homeModel.refresh() })
        return
    }
    // Leaving a game refreshes the hub, and leaving the hub or betting refreshes home, so balances
    // changed while playing show up on return.
    when (gamesRoute) {
        GamesRoute.HUB -> {
            GamesScreen(
                gamesModel,
                onRoulette = { gamesRoute = GamesRoute.ROULETTE },
                onBlackjack = { gamesRoute = GamesRoute.BLACKJACK },
                onBack = { gamesRoute = null; homeModel.refresh() },
            )
            return
        }
        GamesRoute.ROULETTE -> {
            // Going back from a game only moves the route to HUB. The hub itself stays open, and
            // gamesModel is refreshed so the hub shows the outcome of play.
            RouletteScreen(rouletteModel, onBack = { gamesRoute = GamesRoute.HUB; gamesModel.refresh() })
            return
        }
        GamesRoute.BLACKJACK -> {
            BlackjackScreen(blackjackModel, onBack = { gamesRoute = GamesRoute.HUB; gamesModel.refresh() })
            return
        }
        null -> {}
    }

    if (receiving) {
        ReceiveQrScreen(receiveQrModel, onBack = { receiving = false })
        return
    }

    if (scanning) {
        // A scan result goes to transferModel, the scanner closes, and the tab moves to TRANSFER.
        // Because TRANSFER has no refresh in the LaunchedEffect, the scanned data is still in
        // place when TransferScreen shows.
        QrScannerScreen(
            onResult = { raw ->
                transferModel.onQrScanned(raw)
                scanning = false
                tab = Tab.TRANSFER
            },
            onBack = { scanning = false },
        )
        return
    }

    // Each tab screen receives the Scaffold's padding, so its content is not drawn under the
    // bottom bar.
    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == Tab.HOME,
                    onClick = { tab = Tab.HOME },
                    icon = { Text("🏠") },
                    label = { Text("Главная") },
                )
                NavigationBarItem(
                    selected = tab == Tab.TRANSFER,
                    onClick = { tab = Tab.TRANSFER },
                    icon = { Text("💸") },
                    label = { Text("Перевод") },
                )
                NavigationBarItem(
                    selected = tab == Tab.MARKET,
                    onClick = { tab = Tab.MARKET },
                    icon = { Text("🏪") },
                    label = { Text("Рынок") },
                )
                NavigationBarItem(
                    selected = tab == Tab.PAWN,
                    onClick = { tab = Tab.PAWN },
                    icon = { Text("🤝") },
                    label = { Text("Рефинанс") },
                )
                NavigationBarItem(
                    selected = tab == Tab.DEPOSITS,
                    onClick = { tab = Tab.DEPOSITS },
                    icon = { Text("🏦") },
                    label = { Text("Вклады") },
                )
            }
        },
    ) { padding ->
        when (tab) {
            // Tab switches made here, such as Deposits or Market, refresh that tab through the
            // LaunchedEffect. Games does not change the tab, so it refreshes gamesModel directly.
            Tab.HOME -> HomeScreen(
                state = homeState,
                onTransfer = { tab = Tab.TRANSFER },
                onReceive = { receiving = true },
                onCards = { showCards = true },
                onDeposits = { tab = Tab.DEPOSITS },
                onMarket = { tab = Tab.MARKET },
                onBetting = { showBetting = true },
                onGames = { gamesRoute = GamesRoute.HUB; gamesModel.refresh() },
                onLogout = onLogout,
                modifier = Modifier.padding(padding),
            )
            // onDone switches back to HOME, and the LaunchedEffect then refreshes homeModel.
            Tab.TRANSFER -> TransferScreen(
                model = transferModel,
                onScanQr = { scanning = true },
                onDone = { tab = Tab.HOME },
                modifier = Modifier.padding(padding),
            )
            Tab.MARKET -> MarketScreen(marketModel, Modifier.padding(padding))
            Tab.DEPOSITS -> DepositsScreen(depositsModel, Modifier.padding(padding))
            Tab.PAWN -> PawnScreen(pawnModel, Modifier.padding(padding))
        }
    }
}
