/*
 * Opens and closes a deposit as the first seeded user and checks the available balance after each
 * step. Amounts are read back from screen texts and compared as Money, so the expected text is
 * built with the same formatter as the app. Closing early must withhold interest, and the balance
 * must grow by exactly the returned sum.
 */
package ru.sellara.app.ui.deposits

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.sellara.app.AppTestRunner
import ru.sellara.app.MainActivity
import ru.sellara.app.SignedOut
import ru.sellara.app.domain.Money
import ru.sellara.app.screenTexts
import ru.sellara.app.signIn
import ru.sellara.app.waitForText

/** Job 12: products and my deposits, open within minimum and balance, close with the returned sum and penalty. */
@RunWith(AppTestRunner::class)
class DepositsTest {
    @get:Rule(order = 0) val signedOut = SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Exactly one text must start with the prefix; single fails on none or several.
     */
    private fun textStarting(prefix: String) = compose.screenTexts().single { it.startsWith(prefix) }
    /**
     * Parses the amount between the first ordinary space and КР, e.g. "Доступно: 8000,00 КР" gives
     * 8000.00.
     */
    private fun money(text: String) = Money.parse(text.substringAfter(' ').substringBefore("КР").trimEnd('.'))!!
    /**
     * Matches by substring, since targets such as the deposit line carry more text.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
    private fun toTop() = compose.onNode(hasScrollAction()).performScrollToIndex(0)

    @Test
    fun openUnderMinimumOffThenOpenAndClose() {
        compose.signIn("+79000000001", "password1")
        compose.onNodeWithText("Вклады").performClick()
        compose.waitForText("Классический")
        compose.onNodeWithText("Классический").performClick()
        // The balance before opening, the base for both later checks.
        val before = money(textStarting("Доступно: "))

        scrollTo("Открыть вклад")
        // Below the 5000 minimum the button stays disabled; clearing the field is needed, or the
        // new input would be appended.
        compose.onNodeWithText("Сумма вклада").performTextInput("4999,99")
        compose.onNodeWithText("Открыть вклад").assertIsNotEnabled()
        compose.onNodeWithText("Сумма вклада").performTextClearance()
        compose.onNodeWithText("Сумма вклада").performTextInput("5000")
        compose.onNodeWithText("Открыть вклад").assertIsEnabled().performClick()
        toTop()
        compose.waitForText("Вклад открыт до")
        // The end date from the confirmation, used below to find the new deposit in the list.
        val until = textStarting("Вклад открыт до").substringAfter("до ")
        compose.waitForText("Доступно: ${(before - Money.parse("5000")!!).format()}")

        // Closes the first deposit listed after scrolling to the new one.
        scrollTo("12.00 % · до $until")
        compose.onAllNodesWithText("Закрыть вклад")[0].performClick()
        toTop()
        compose.waitForText("Вернулось")
        val message = textStarting("Вернулось")
        // Closing before the term ends must withhold some interest.
        val penalty = money(message.substringAfter("Удержано процентов:"))
        assertTrue(message, penalty.isPositive)
        val returned = money(message.substringBefore(" Удержано"))
        // The final balance is the starting balance minus the 5000 deposited plus the sum
        // returned.
        compose.waitForText("Доступно: ${(before - Money.parse("5000")!! + returned).format()}")
    }
}
