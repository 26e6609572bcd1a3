/*
 * End-to-end checks of sign-up, sign-in, sign-out, token refresh and the home screen, run on
 * MainActivity against the backend at the sellara.api.url property. Each test starts signed out,
 * because the SignedOut rule clears the session store before the activity rule launches the app.
 * The private helpers drive the Compose UI by visible text, and a few tests call the backend or
 * the repositories directly to set up or check server state that the UI cannot reach. The tests
 * share the seeded accounts +79000000001 and +79000000002, and fresh registrations use generated
 * phone numbers.
 */
package ru.sellara.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.domain.Money

/** Jobs 2–6 and 19: sign-up, sign-in, sign-out, the session's refresh and end, home, and repository calls. */
@RunWith(AppTestRunner::class)
class AuthJobsTest {
    /**
     * Order 0 makes the store clear before the activity rule (order 1) starts the app, so the app
     * opens on the sign-in screen.
     */
    @get:Rule(order = 0) val signedOut = SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so each read asks ServiceLocator again instead of caching the store once.
     */
    private val store get() = ServiceLocator.sessionStore()

    /**
     * Matches the whole text (onAllNodesWithText defaults to substring = false) and fails after 10
     * seconds if no node shows it.
     */
    private fun see(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Clears the field first, so typing into an already filled field replaces its text instead of
     * appending to it.
     */
    private fun type(field: String, text: String) =
        compose.onNodeWithText(field).apply { performTextClearance() }.performTextInput(text)

    /**
     * onNode needs exactly one scrollable node on screen, otherwise the lookup fails.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /**
     * Takes the last nine digits of nanoTime, left-padded with zeros; for example, 12_345 gives
     * +79000012345.
     */
    private fun newPhone() = "+79" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')

    /**
     * Registers through the form with a fresh phone and password1, then waits for the home
     * greeting with that nickname.
     */
    private fun registerNew(nickname: String) {
        click("Нет аккаунта? Регистрация")
        type("Телефон", newPhone())
        type("Пароль", "password1")
        type("Никнейм", nickname)
        click("Зарегистрироваться")
        see("Привет, $nickname")
    }

    /** POSTs {"refresh_token": token} straight to the backend; returns the HTTP status. */
    private fun post(path: String, token: String): Int = OkHttpClient().newCall(
        Request.Builder().url(System.getProperty("sellara.api.url") + path)
            .post("""{"refresh_token":"$token"}""".toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { it.code }

    @Test
    fun register() {
        // The fixed phone belongs to a seeded account, so the first submit must hit the "already
        // registered" error.
        click("Нет аккаунта? Регистрация")
        type("Телефон", "+79000000001")
        // A too-short password together with a nickname that starts with a digit must keep the
        // button disabled.
        type("Пароль", "short")
        type("Никнейм", "1bad")
        compose.onNodeWithText("Зарегистрироваться").assertIsNotEnabled()
        type("Пароль", "password1")
        // With a valid password the button stays disabled, because the nickname alone still fails
        // validation.
        compose.onNodeWithText("Зарегистрироваться").assertIsNotEnabled()
        type("Никнейм", "Тестер")
        compose.onNodeWithText("Зарегистрироваться").assertIsEnabled().performClick()
        see("Этот номер уже зарегистрирован. Войдите с паролем")
        // Only the phone changes; the password and nickname typed before stay in their fields.
        type("Телефон", newPhone())
        click("Зарегистрироваться")
        see("Главная")
        assertNotNull(store.refreshToken)
    }

    @Test
    fun login() {
        // A wrong password must show the credentials error and leave the user on the sign-in form.
        type("Телефон", "+79000000001")
        type("Пароль", "wrongpass")
        click("Войти")
        see("Неверный телефон или пароль")
        type("Пароль", "password1")
        click("Войти")
        see("Привет, Анна")
    }

    @Test
    fun logout() {
        compose.signIn("+79000000002", "password2")
        // Read before signing out, because signing out clears the store.
        val refreshToken = store.refreshToken!!
        scrollTo("Выйти из аккаунта")
        click("Выйти из аккаунта")
        see("Войти")
        assertNull(store.accessToken)
        assertNull(store.refreshToken)
        // The backend must now refuse the old refresh token, so signing out ended the session on
        // the server too.
        assertEquals(401, post("auth/refresh", refreshToken))
    }

    @Test
    fun nextUserSeesOnlyOwnCards() {
        compose.signIn("+79000000001", "password1")
        click("Карты")
        // Cards show masked numbers; this one belongs to the first seeded user.
        see("2200 •••• •••• 0017")
        scrollTo("На главную")
        click("На главную")
        scrollTo("Выйти из аккаунта")
        click("Выйти из аккаунта")
        see("Войти")
        compose.signIn("+79000000002", "password2")
        click("Карты")
        see("2200 •••• •••• 0025")
        // After switching users, no node may still show the first user's card digits.
        compose.onNodeWithText("0017", substring = true).assertDoesNotExist()
    }

    @Test
    fun expiredAccessTokenIsRefreshed() {
        // Set before sign-in, so the tokens issued here live 1.5 s; the 2 s sleep below outlasts
        // them.
        System.setProperty("sellara.stub.token_ttl_ms", "1500")
        try {
            compose.signIn("+79000000001", "password1")
            val accessToken = store.accessToken
            Thread.sleep(2_000)
            // The profile call has to succeed with an expired access token, which means the
            // repository refreshed it.
            assertEquals("Анна Смирнова", runBlocking { ServiceLocator.walletRepository().profile() }.displayName)
            assertNotEquals(accessToken, store.accessToken)
        } finally {
            // Cleared in finally so later tests get the backend's default token lifetime even if
            // this one fails.
            System.clearProperty("sellara.stub.token_ttl_ms")
        }
    }

    @Test
    fun refusedRefreshEndsSession() {
        compose.signIn("+79000000001", "password1")
        // Revokes the app's refresh token behind its back, as a sign-out on another device would.
        assertEquals(200, post("auth/logout", store.refreshToken!!))
        // Straight through the repository: a tab click could race the calls the shell has in flight.
        val error = runBlocking { runCatching { ServiceLocator.walletRepository().profile() } }.exceptionOrNull()
        // The call ends in UNAUTHORIZED, not a network error or a silent retry.
        assertEquals(ApiException.UNAUTHORIZED, (error as ApiException).code)
        // The refused refresh also sends the UI back to the sign-in screen and empties the stored
        // refresh token.
        see("Войти")
        assertNull(store.refreshToken)
    }

    @Test
    fun home() {
        registerNew("Гоша")
        see("500,00\u00A0КР")
        compose.onNodeWithText("В холде: 0,00\u00A0КР").assertExists()
        compose.onNodeWithText("Новый аккаунт активируется ещё 3 дн.", substring = true).assertExists()
        scrollTo("Приветственный бонус")
        // the server's title and the type's label
        compose.onAllNodesWithText("Приветственный бонус").assertCountEquals(2)
        // Each triple names a home tile, a text on the screen it opens, and the control that leads
        // back; every round must end on the home greeting again.
        listOf(
            Triple("Перевести", "Сканировать QR", "Главная"),
            Triple("Получить", "Получить перевод", "Назад"),
            Triple("Карты", "Мои карты", "На главную"),
            Triple("Вклад", "Доступно: 500,00\u00A0КР", "Главная"),
            Triple("Маркет", "Цифровой рынок", "Главная"),
            Triple("Ставки 18+", "Ставки на спорт", "Назад"),
            Triple("Игры 18+", "Игры", "Назад"),
        ).forEach { (tile, screen, back) ->
            scrollTo(tile)
            click(tile)
            see(screen)
            click(back)
            see("Привет, Гоша")
        }
    }

    @Test
    fun unscreenedRepositoryCallsReachBackend() {
        // Exercises repository calls through a fresh account, directly on the repositories rather
        // than through any screen.
        registerNew("Лотошник")
        val seed = "seed" + System.nanoTime()
        val title = "Лот " + System.nanoTime()
        runBlocking {
            val games = ServiceLocator.gamesRepository()
            // Only the length of the server seed hash is checked, not its value.
            assertEquals(64, games.fairness().serverSeedHash.length)
            // The seed carries nanoTime so that it differs from any seed stored before, and it
            // must read back unchanged from both calls.
            assertEquals(seed, games.setClientSeed(seed).clientSeed)
            assertEquals(seed, games.fairness().clientSeed)
            games.updateLimits("700.00", null)
            assertEquals("700.00", games.limits().singleStakeMax)
            val wallet = ServiceLocator.walletRepository()
            // Money.parse("123") must be sent and come back as the two-decimal string "123.00".
            val item = wallet.publishItem("design", title, "Проверка", Money.parse("123")!!)
            assertEquals("123.00", item.price)
            // Searching by the unique title must return exactly the item just published.
            assertEquals(listOf(item.itemId), wallet.marketItems(title).map { it.itemId })
        }
    }
}
