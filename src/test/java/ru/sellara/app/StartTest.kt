/*
 * Starts MainActivity with an empty session store and checks that the first screen is sign-in. The
 * test walks the unmerged semantics tree to gather every visible and typed text, prints the list,
 * and saves a PNG of the window drawn by the screenshot helper. NATIVE graphics mode is what lets
 * the view draw real pixels into the bitmap.
 */
package ru.sellara.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Job 1, and the README's start command: with no stored session the app starts to the sign-in
 * screen. Prints the texts of the screen it shows and writes its screenshot to target/start.png.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule(order = 0) val signedOut = SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsToSignIn() {
        // Lets composition settle, so the tree read below is the first screen fully laid out.
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        // Recurses through children of the unmerged tree, so texts merged into parents are still
        // listed once each.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            // Field contents are kept only when non-empty, so blank inputs add no empty lines.
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += it.text }
            node.children.forEach(::collect)
        }
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Экран после запуска:\n" + texts.joinToString("\n") { "  $it" })

        val bitmap = compose.screenshot()
        // The path is relative to the working directory, and the parent folder is created if
        // missing.
        val png = File("target/start.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Снимок экрана: ${png.absolutePath}")

        // Both labels must be present, and the message lists everything seen if they are not.
        assertTrue("sign-in screen expected, saw $texts", "Войти" in texts && "Телефон" in texts)
    }
}
