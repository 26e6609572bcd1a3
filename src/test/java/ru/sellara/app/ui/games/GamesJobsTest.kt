package ru.sellara.app.ui.games

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import ru.sellara.app.AppTestRunner
import ru.sellara.app.MainActivity
import ru.sellara.app.SignedOut
import ru.sellara.app.domain.Money
import ru.sellara.app.screenTexts
import ru.sellara.app.screenshot

/**
 * Jobs 16–18 through MainActivity and the backend stand-in. Each test registers a fresh user, so
 * the age gate shows and self-exclusion blocks no one else.
 */
@RunWith(AppTestRunner::class)
class GamesJobsTest {
    @get:Rule(order = 0) val signedOut = SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun hubGatesAgeRotatesSeedTightensLimitsAndSelfExcludes() {
        openGames()
        assertFalse(has("Рулетка"))
        tap("Мне есть 18 лет")
        wait("Рулетка")
        assertTrue(has("Блэкджек"))

        val hash = textWith("Хеш серверного сида: ").substringAfter(": ").substringBefore("\n")
        tap("Сменить сид")
        wait("Раскрытый сид", sub = true)
        assertTrue(textWith("Раскрытый сид").contains("Его хеш: $hash"))
        // The rotation starts a hub load. It has ended when no spinner shows at the list's top and the
        // new hash does; only then are the limits tightened, so no hub load lands after them. Each
        // look scrolls first: items that come and go above shift the list.
        compose.waitUntil(15_000) {
            val list = compose.onNode(hasScrollToNodeAction()).apply { performScrollToIndex(0) }
            val loading = compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()
            list.performScrollToNode(hasText("Хеш серверного сида: ", substring = true))
            !loading && hash !in textWith("Хеш серверного сида: ")
        }

        wait("Максимальная ставка").performTextReplacement("500")
        tap("Ужесточить лимиты")
        wait("Лимиты сохранены")
        wait("500.00")

        tap("Закрыть игры на 7 дн.")
        wait("Вы включили самоограничение до", sub = true)
        assertFalse(has("Рулетка"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rouletteSpinsToTheServersPocketAndPays() {
        openGames()
        tap("Мне есть 18 лет")
        tap("Рулетка")
        wait("Назад")
        val before = balance()
        tap("50")
        listOf("17", "Красное", "13-24\n2:1").forEach { tap(it) }
        tap("Крутить · 150,00", sub = true)
        // The wheel plays (and settles) only while on screen.
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        compose.waitUntil(15_000) { has("Выпало", sub = true) }

        val pocket = Regex("Выпало (\\d+) · поставлено 150.00 КР").find(textWith("Выпало"))!!.groupValues[1].toInt()
        // The ball rests in that pocket, under the marker: straight above the wheel's centre label.
        val label = compose.onNodeWithText("—").fetchSemanticsNode().boundsInWindow
        val shot = compose.screenshot()
        assertTrue((0 until label.top.toInt()).any { shot.getPixel(label.center.x.toInt(), it) == 0xFFF7F3EA.toInt() })
        val wins = listOf(
            "Номер 17 → 1800.00 КР" to (pocket == 17),
            "Красное → 100.00 КР" to (pocketColor(pocket) == RouletteRed),
            "Дюжина 2 → 150.00 КР" to (pocket in 13..24),
        )
        wins.forEach { (line, won) -> assertEquals(line, won, has(line)) }
        val payout = wins.filter { it.second }.sumOf { it.first.substringAfter("→ ").removeSuffix(" КР").toBigDecimal() }
        // A spin that returns no more than its stake reads as a miss.
        assertTrue(has(if (payout > 150.toBigDecimal()) "Выигрыш ${payout.setScale(2)} КР" else "Мимо"))
        assertEquals((before - money("150") + Money.of(payout)).format(), balance().format())

        tap("Назад")
        wait("Рулетка · выпало $pocket")
    }

    @Test
    fun blackjackDealsPlaysAndResumesAnOpenHand() {
        openGames()
        tap("Мне есть 18 лет")
        tap("Блэкджек")
        wait("Выберите фишку и раздайте карты")
        tap("50")
        // A natural ends the hand at once; deal again until one stays open.
        var before: Money
        do {
            before = balance()
            tap("Раздать · 50,00", sub = true)
            settle()
        } while (!has("Хватит"))

        val hand = textWith("Ваши карты")
        tap("Назад")
        wait("Есть незакрытая раздача — продолжить")
        tap("Блэкджек")
        wait("Хватит")
        assertTrue(has(hand))
        // Two cards and the balance to match the stake: the table allows doubling.
        wait("Удвоить").assertIsEnabled()

        tap("Ещё")
        settle()
        if (has("Хватит")) tap("Хватит")
        wait("Дилер: ", sub = true)
        assertTrue(has("Рука 1: ", sub = true))
        val payout = when {
            has("Проигрыш") -> money("0")
            has("Ничья, ставка возвращена") -> money("50")
            else -> money(textWith("Выигрыш ").removePrefix("Выигрыш ").removeSuffix(" КР"))
        }
        assertEquals((before - money("50") + payout).format(), balance().format())
    }

    /** Registers a fresh user, then opens the games hub from home's quick action. */
    private fun openGames() {
        tap("Нет аккаунта? Регистрация")
        compose.onNodeWithText("Телефон").performTextInput("+7955" + (1_000_000..9_999_999).random())
        compose.onNodeWithText("Пароль").performTextInput("password9")
        compose.onNodeWithText("Никнейм").performTextInput("Игрок")
        tap("Зарегистрироваться")
        wait("Главная")
        tap("Игры 18+")
        wait("Раздел доступен с 18 лет")
    }

    /** Waits until the hand is open for a move or finished. */
    private fun settle() = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText("Хватит") and isEnabled()).fetchSemanticsNodes().isNotEmpty() || has("Дилер: ", sub = true)
    }

    private fun money(raw: String) = Money.parse(raw)!!

    /** The header's balance: the one text that is a bare amount. */
    private fun balance(): Money {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0) }
        return money(compose.screenTexts().first { it.matches(Regex("[\\d\u202F]+,\\d\\d\u00A0КР")) }.removeSuffix("КР"))
    }

    private fun textWith(part: String) = compose.screenTexts().first { part in it }

    private fun has(text: String, sub: Boolean = false) =
        compose.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the text, scrolling the screen's list (if it has one) to it; gives its first node. */
    private fun wait(text: String, sub: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(15_000) {
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = sub)) }
            has(text, sub)
        }
        return compose.onAllNodesWithText(text, substring = sub).onFirst()
    }

    private fun tap(text: String, sub: Boolean = false) = wait(text, sub).performClick()
}
