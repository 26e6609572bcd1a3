package ru.sellara.app.ui.market

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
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

/** Job 13: search the feed, buy with escrow, the seller delivers, the buyer completes or cancels. */
@RunWith(AppTestRunner::class)
class MarketTest {
    @get:Rule(order = 0) val signedOut = SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun loaded() =
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()

    /** Result banners sit at the top of the list, which a tap below the fold has scrolled away. */
    private fun waitForBanner(text: String) {
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.waitForText(text)
    }

    private fun tap(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onAllNodesWithText(text)[0].performClick()
    }

    /** Balance and hold as the home card shows them, once [done] accepts them. */
    private fun awaitCard(done: (Pair<Money?, Money?>) -> Boolean): Pair<Money?, Money?> {
        compose.onNodeWithText("Главная").performClick()
        var card: Pair<Money?, Money?> = null to null
        compose.waitUntil(10_000) {
            val texts = compose.screenTexts()
                .map { it.removePrefix("В холде: ").removeSuffix("\u00A0КР") }
            val i = texts.indexOf("Баланс")
            card = Money.parse(texts.getOrNull(i + 1)) to Money.parse(texts.getOrNull(i + 2))
            i >= 0 && done(card)
        }
        return card
    }

    private fun signOutAndIn(phone: String, password: String) {
        compose.onNodeWithText("Главная").performClick()
        tap("Выйти из аккаунта")
        compose.waitForText("Войти")
        compose.signIn(phone, password)
    }

    @Test
    fun buyDeliverCompleteAndCancel() {
        compose.signIn("+79000000001", "password1")
        val (balance, hold) = awaitCard { it.first?.isPositive == true }
        val price = Money.parse("800")!!

        // Entering the tab reloads the feed: the search goes out once that load is over.
        compose.onNodeWithText("Рынок").performClick()
        compose.waitUntil(10_000) { loaded() && compose.onAllNodesWithText("Набор иконок").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Поиск").performTextInput("перевод")
        compose.onNodeWithText("Найти").performClick()
        compose.waitUntil(10_000) { loaded() && compose.onAllNodesWithText("Набор иконок").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Перевод текста EN→RU").assertExists()
        repeat(2) {
            tap("Купить")
            waitForBanner("Деньги зарезервированы: ${price.format()}")
        }
        awaitCard { it == (balance!! - price - price) to (hold!! + price + price) }

        // The seller (Борис) marks the newest order delivered.
        signOutAndIn("+79000000002", "password2")
        compose.onNodeWithText("Рынок").performClick()
        compose.onNodeWithText("Мои сделки").performClick()
        compose.waitForText("Работа сделана")
        tap("Работа сделана")
        waitForBanner("Отмечено как выполненное")

        // The buyer cancels the held order and completes the delivered one.
        signOutAndIn("+79000000001", "password1")
        compose.onNodeWithText("Рынок").performClick()
        compose.onNodeWithText("Мои сделки").performClick()
        // Wait until the buyer's own orders have loaded before acting on them.
        compose.waitUntil(10_000) { loaded() && compose.onAllNodesWithText("Продавец: Борис", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForText("Продавец отметил выполнение")
        tap("Отменить")
        waitForBanner("Сделка отменена, заморозка снята.")
        tap("Подтвердить")
        waitForBanner("Сделка закрыта, продавцу ушло ${Money.parse("760")!!.format()}.")
        awaitCard { it == (balance!! - price) to hold }
    }
}
