/*
 * Drives the betting screen for a freshly registered user while a second account, used only
 * through direct HTTP calls, moves the odds. The flow is: confirm the age gate, pick the first
 * match's first outcome, enter a stake, and watch the possible payout. The second user then bets
 * first so the app's bet meets a changed price; the app reports it, reloads the odds and places
 * the bet at the new price. The test ends on home, where the balance and the operation list
 * reflect the stake.
 */
package ru.sellara.app.ui.betting

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.sellara.app.AppTestRunner
import ru.sellara.app.MainActivity
import ru.sellara.app.SignedOut
import ru.sellara.app.domain.Money
import ru.sellara.app.signIn
import ru.sellara.app.waitForText

/**
 * Job 15: the age gate of a new user, matches with odds, a ticket with the possible payout, a bet
 * whose price another user moved first (message, odds reloaded), then placed, and my bets.
 */
@RunWith(AppTestRunner::class)
class BettingTest {
    @get:Rule(order = 0) val signedOut = SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The screen's single scrollable list; scrolling fails if there are none or several.
     */
    private fun list() = compose.onNode(hasScrollAction())

    /** Calls the backend stand-in directly, as another client would. */
    private fun call(path: String, token: String? = null, body: String? = null): JsonObject {
        val c = URL(System.getProperty("sellara.api.url") + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        // HttpURLConnection throws on reading the input stream of an error status, so any refused
        // call fails the test.
        return Json.parseToJsonElement(c.inputStream.bufferedReader().readText()).jsonObject
    }
    /**
     * Registers through the API and returns the new account's access token.
     */
    private fun register(phone: String) = call("auth/register", body = """{"phone":"$phone","password":"password9","display_name":"Тест"}""")
        .getValue("tokens").jsonObject.getValue("access_token").jsonPrimitive.content
    /**
     * Seven random digits after +7955; two runs may rarely draw the same number.
     */
    private fun newPhone() = "+7955" + (1_000_000..9_999_999).random()

    @Test
    fun ageGateTicketChangedPriceAndMyBets() {
        val phone = newPhone()
        register(phone)
        compose.signIn(phone, "password9")
        list().performScrollToNode(hasText("Ставки 18+"))
        compose.onNodeWithText("Ставки 18+").performClick()
        compose.waitForText("Мне есть 18 лет")
        // Matches stay hidden until the age gate is confirmed.
        compose.onNodeWithText("Спартак — ЦСКА").assertDoesNotExist()
        compose.onNodeWithText("Мне есть 18 лет").performClick()
        compose.waitForText("Спартак — ЦСКА")

        // The second user confirms age through the API and reads the first match's first outcome,
        // which is the one the UI shows as "П1".
        val other = register(newPhone())
        call("me/confirm-age", other, "{}")
        val home = call("matches", other).getValue("items").jsonArray[0].jsonObject.getValue("odds").jsonArray[0].jsonObject
        val oddsId = home.getValue("odds_id").jsonPrimitive.content
        val price = home.getValue("price").jsonPrimitive.content
        compose.onNodeWithText("П1 $price").performClick()
        list().performScrollToNode(hasText("Сумма (RUB)"))
        compose.onNodeWithText("Сумма (RUB)").performTextInput("100")
        // The payout is price times stake; a price of 2.10 and a stake of 100 give 210,00 КР.
        compose.waitForText("Возможный выигрыш: ${Money.of(BigDecimal(price) * BigDecimal(100)).format()}")

        // The other user bets first at the same expected price.
        call("bets", other, """{"odds_id":$oddsId,"stake":"10.00","expected_price":"$price"}""")
        // The app still sends the old price, so this bet is refused.
        compose.onNodeWithText("Поставить").performClick()
        // Scrolls up to where the screen shows its message.
        list().performScrollToIndex(0)
        // The backend lowered the price by 0.05 after the other bet, e.g. 2.10 becomes 2.05.
        val moved = (BigDecimal(price) - BigDecimal("0.05")).toPlainString()
        compose.waitForText("Коэффициент изменился: был $price, стал $moved")
        compose.waitForText("П1 $moved")

        // Re-picks the outcome at the new price; the stake of 100 stays typed and is not entered
        // again.
        compose.onNodeWithText("П1 $moved").performClick()
        list().performScrollToNode(hasText("Поставить"))
        compose.onNodeWithText("Поставить").performClick()
        list().performScrollToIndex(0)
        compose.waitForText("Ставка принята: 100,00")
        compose.waitForText("В игре")
        compose.onNodeWithText("Исход: П1 · коэффициент $moved").assertExists()

        // Leaving betting refreshes home: the stake has left the 500 КР bonus, and the bet is listed.
        list().performScrollToNode(hasText("Назад"))
        compose.onNodeWithText("Назад").performClick()
        // exact = true keeps this from matching longer amounts that contain 400,00; 500 minus the
        // 100 stake leaves 400.
        compose.waitForText(Money.parse("400")!!.format(), exact = true)
        list().performScrollToNode(hasText("Ставка: Спартак — ЦСКА"))
    }
}
