/*
 * Signs the seeded second user in through the auth repository before the activity starts, then
 * expects the app to skip sign-in and open the main shell. Because no rule clears the store, the
 * session that login saves is what MainActivity finds at launch.
 */
package ru.sellara.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** Job 1: a session stored before the start opens the main shell. */
@RunWith(AppTestRunner::class)
class StoredSessionTest {
    /**
     * Order 0 runs the login before the activity rule launches the app.
     */
    @get:Rule(order = 0) val storedSession = object : ExternalResource() {
        override fun before() {
            runBlocking { ServiceLocator.authRepository().login("+79000000002", "password2", "test") }
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun storedSessionOpensMainShell() {
        // The greeting comes from the stored account's profile, loaded without any form input.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Привет, Борис").fetchSemanticsNodes().isNotEmpty() }
        // Checks for one of the shell's tiles beyond the greeting.
        compose.onNodeWithText("Вклады").assertExists()
    }
}
