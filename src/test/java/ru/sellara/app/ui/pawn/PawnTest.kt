/*
 * Drives the pawn flow through MainActivity. It signs in and records the home balance, then
 * submits an item with a picked photo and waits for an offer of half the declared value. It
 * submits a second item and withdraws it, accepts the first offer, then redeems the loan. Balance
 * checks tie the money together: accepting 5000 raises the balance by 5000, and redeeming for 5250
 * takes that back plus 250 interest, leaving it 250 below the start. Helpers scroll the screen's
 * list before acting, so targets below the fold are brought into view first.
 */
package ru.sellara.app.ui.pawn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.sellara.app.AppTestRunner
import ru.sellara.app.MainActivity
import ru.sellara.app.SignedOut
import ru.sellara.app.domain.Money
import ru.sellara.app.signIn
import ru.sellara.app.waitForText

/** Job 14: describe an item with a photo, get it appraised, accept or withdraw, redeem the loan. */
@RunWith(AppTestRunner::class)
class PawnTest {
    /**
     * Order 0 wraps the compose rule, so SignedOut takes effect before MainActivity launches.
     */
    @get:Rule(order = 0) val signedOut = SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun rub(value: String) = Money.parse(value)!!.format()

    private fun waitFor(text: String, top: Boolean = false, exact: Boolean = false) {
        // Result banners sit at the top of the list, which a tap below the fold has scrolled away.
        if (top) compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.waitForText(text, exact)
    }

    /**
     * Clicks the first match when the text appears more than once.
     */
    private fun tap(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onAllNodesWithText(text)[0].performClick()
    }

    private fun type(label: String, text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        // Matching on the set-text action as well skips plain texts that repeat the label.
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }

    /** The home card's balance, once [done] accepts it. */
    private fun awaitBalance(done: (Money?) -> Boolean): Money? {
        compose.onNodeWithText("Главная").performClick()
        var balance: Money? = null
        compose.waitUntil(10_000) {
            // Passing true reads the unmerged tree, so the label and the amount inside the card
            // come back as separate texts.
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
                .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
            // The amount is the text right after Баланс. Without that label, indexOf gives -1 and
            // index 0 is read, which the check on the next line rejects.
            balance = Money.parse(texts.getOrNull(texts.indexOf("Баланс") + 1)?.removeSuffix("\u00A0КР"))
            "Баланс" in texts && done(balance)
        }
        // Leaves home for the Рефинанс tab, where the following steps look for their texts.
        compose.onNodeWithText("Рефинанс").performClick()
        return balance
    }

    private fun submit(title: String, value: String, description: String) {
        type("Название (необязательно)", title)
        type("Стоимость товара, RUB", value)
        type("Состояние, год, особенности — чем подробнее, тем точнее оценка", description)
        tap("Сдать на оценку")
        waitFor("Вещь отправлена оценщику", top = true)
    }

    @Test
    fun submitAppraiseAcceptWithdrawRedeem() {
        compose.signIn("+79000000001", "password1")
        val start = awaitBalance { it?.isPositive == true }!!
        waitFor("Ломбард")

        tap("Товар")
        val photo = Uri.parse("content://photos/watch.jpg")
        // Serves 64 bytes for the photo URI, so reading the picked image returns data.
        shadowOf(compose.activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(ByteArray(64) { it.toByte() }))
        tap("Добавить фото")
        val picker = shadowOf(compose.activity)
        // Tapping the button started an activity for a result; its request is answered on the UI
        // thread with RESULT_OK and the photo URI, as a picker would.
        val request = picker.nextStartedActivityForResult
        compose.runOnUiThread { picker.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo)) }
        waitFor("Фото загружено")
        // A declared value of 10000 leads to the 5000 offer awaited below.
        submit("Часы Omega", "10000", "Хорошее состояние, 2019 год")
        // The stand-in appraises on the next list read: half the declared value is offered.
        waitFor("Банк готов выдать ${rub("5000")}")

        compose.onNodeWithText("Сдать вещь").performClick()
        // 4000 declared, so 2000 is offered.
        submit("Велосипед", "4000", "Горный, почти новый, 2022 год")
        waitFor("Банк готов выдать ${rub("2000")}")
        tap("Отказаться") // the newest item comes first
        waitFor("Заявка отозвана.", top = true)
        // This is the exact status label, not the banner that ends in a period.
        waitFor("Заявка отозвана", exact = true)

        // Only the first item's offer is left, so this accepts 5000.
        tap("Согласиться")
        waitFor("Получено ${rub("5000")}.", top = true)
        awaitBalance { it == start + Money.parse("5000")!! }
        // 5250 is the 5000 loan plus 250 interest.
        tap("Выкупить за ${rub("5250")}")
        waitFor("Вещь выкуплена за ${rub("5250")}, из них проценты — ${rub("250")}.", top = true)
        waitFor("Вещь выкуплена", exact = true)
        awaitBalance { it == start - Money.parse("250")!! }
    }
}
