/*
 * Walks the cards screen of the first seeded user: it reveals and hides a card number, issues a
 * card whose secrets show once, then blocks a card. Card texts are checked in a few ways: masked
 * and full numbers by exact text, and the new card's number and expiry by regular expressions over
 * every text on screen, because those values are generated by the server.
 */
package ru.sellara.app.ui.cards

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.sellara.app.AppTestRunner
import ru.sellara.app.MainActivity
import ru.sellara.app.SignedOut
import ru.sellara.app.screenTexts
import ru.sellara.app.signIn
import ru.sellara.app.waitForText

/** Job 11: cards listed, a card issued (secrets shown once), a number shown and hidden, a card blocked. */
@RunWith(AppTestRunner::class)
class CardsTest {
    @get:Rule(order = 0) val signedOut = SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The number of nodes showing the text, which is zero when none do.
     */
    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun issueRevealHideBlock() {
        compose.signIn("+79000000001", "password1")
        compose.onNodeWithText("Карты").performClick()
        compose.waitForText("2200 •••• •••• 0017", exact = true)

        // Reveals the first listed card, the one shown masked just above.
        compose.onAllNodesWithText("Показать номер")[0].performClick()
        compose.waitForText("2200 7000 0000 0017", exact = true)
        compose.onNodeWithText("Скрыть").performClick()
        compose.waitForIdle()
        // After hiding, no node may show the full number.
        assertEquals(0, count("2200 7000 0000 0017"))

        scrollTo("Выпустить новую карту")
        compose.onNodeWithText("Выпустить новую карту").performClick()
        compose.waitForText("Карта выпущена", exact = true)
        // The new card's full number must appear on screen exactly once; single fails otherwise.
        val pan = compose.screenTexts().single { Regex("2200 7\\d{3} \\d{4} \\d{4}").matches(it) }
        // The expiry is expected four years ahead of today's UTC date, as month without padding
        // and year mod 100.
        val exp = LocalDate.now(ZoneOffset.UTC).plusYears(4)
        assertTrue(compose.screenTexts().any { Regex("Срок ${exp.monthValue}/${exp.year % 100} · CVC \\d{3}").matches(it) })
        compose.onNodeWithText("Понятно").performClick()
        compose.waitForIdle()
        // Dismissing the dialog must leave no CVC anywhere on screen.
        assertEquals(0, count("CVC", substring = true))

        // Rebuilds the masked form from the full number's first and last four digits.
        val masked = "${pan.take(4)} •••• •••• ${pan.takeLast(4)}"
        scrollTo(masked)
        compose.waitForText(masked, exact = true)
        scrollTo("Выпустить новую карту")
        // Blocks through the last block button on screen.
        val blockable = count("Заблокировать")
        compose.onAllNodesWithText("Заблокировать")[blockable - 1].performClick()
        compose.waitForText("заблокирована", exact = true)
    }
}
