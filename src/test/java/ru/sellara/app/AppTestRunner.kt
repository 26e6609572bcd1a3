package ru.sellara.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.ServerSocket
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.rules.ExternalResource
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric's runner with the backend stand-in of stubs/backend started once per JVM, outside
 * the sandbox and before any KrApplication, with sellara.api.url pointed at it.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    private companion object {
        init {
            val port = ServerSocket(0).use { it.localPort }
            ru.sellara.stub.main(arrayOf(port.toString()))
            System.setProperty("sellara.api.url", "http://127.0.0.1:$port/api/v1/")
        }
    }
}

/** Clears the stored session before the activity starts (use it as the outer rule, order = 0). */
class SignedOut : ExternalResource() {
    override fun before() = ServiceLocator.sessionStore().clear()
}

/** Signs in through the sign-in screen and waits for the main shell's bottom bar. */
fun AndroidComposeTestRule<*, *>.signIn(phone: String, password: String) {
    onNodeWithText("Телефон").performTextInput(phone)
    onNodeWithText("Пароль").performTextInput(password)
    onNodeWithText("Войти").performClick()
    waitUntil(10_000) { onAllNodesWithText("Главная").fetchSemanticsNodes().isNotEmpty() }
}

/** Waits until a node shows [text], or a text that holds it unless [exact]. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, exact: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty() }

/** The activity's window drawn into a bitmap (needs GraphicsMode NATIVE). */
fun AndroidComposeTestRule<*, *>.screenshot(): Bitmap {
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/** The texts of every node on the screen. */
fun AndroidComposeTestRule<*, *>.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/**
 * Waits until every coroutine the model has started, and any they start in turn, has ended, so none
 * still uses Dispatchers.Main when a test swaps it back.
 */
fun ViewModel.awaitIdle() = runBlocking {
    val job = viewModelScope.coroutineContext.job
    withTimeout(5_000) { while (job.children.any()) job.children.toList().joinAll() }
}
