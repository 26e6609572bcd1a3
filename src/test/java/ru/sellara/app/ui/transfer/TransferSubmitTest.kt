/*
 * Tests TransferViewModel against an ApiService built as a reflection proxy that returns fixed
 * DTOs, records every idempotency key sent with a transfer, and can fail transfers or slow
 * recipient lookups. Main is swapped for an UnconfinedTestDispatcher, so tests move the debounce
 * forward by advancing its scheduler rather than waiting in real time. Each test builds models
 * through model(), reads the state and events flows through await(), and after each test every
 * model is drained before Main is restored.
 */
package ru.sellara.app.ui.transfer

import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException
import retrofit2.Response
import ru.sellara.app.AppTestRunner
import ru.sellara.app.awaitIdle
import ru.sellara.app.data.net.AccountDto
import ru.sellara.app.data.net.ApiService
import ru.sellara.app.data.net.RecipientDto
import ru.sellara.app.data.net.TariffsDto
import ru.sellara.app.data.net.TransferResponse
import ru.sellara.app.data.repo.RecipientKind
import ru.sellara.app.data.repo.TransferRepository

/**
 * TransferViewModel's rules over a fake ApiService: confirmation only above 10 000, one idempotency
 * key for a transfer and its retry, and no stale lookup landing after a switch of kind. Robolectric only because ViewModel and the Main
 * dispatcher need Android's classes; the backend is not used.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AppTestRunner::class)
class TransferSubmitTest {
    /** ApiService whose transfer is refused as a concurrent change while [failures] is positive. */
    private val keys = mutableListOf<String>()
    private var failures = 0
    /**
     * Real milliseconds that resolveRecipient blocks its calling thread; zero unless a test sets
     * it.
     */
    private var lookupMs = 0L
    /**
     * Any ApiService method not named here throws IllegalStateException carrying the method name,
     * so an unexpected call fails the test.
     */
    private val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, method, args ->
        when (method.name) {
            "tariffs" -> TariffsDto("1.00", "10.00", "300.00", 0, "30000.00", "40000.00")
            "mainAccount" -> AccountDto("KR1", "50000.00")
            "resolveRecipient" -> RecipientDto("Борис П.").also { Thread.sleep(lookupMs) }
            "transfer" -> {
                // Records the first argument as the idempotency key before any failure, so refused
                // attempts are counted too.
                keys += args[0] as String
                // Compares the old value, then decrements: with failures = 1, only the first
                // transfer throws and every later one succeeds.
                if (failures-- > 0) {
                    val body = """{"error":"concurrent_modification","message":"Счёт изменился, повторите"}"""
                    throw HttpException(Response.error<Any>(409, body.toResponseBody()))
                }
                TransferResponse("tx1", "completed", "1.00", "10.00", "11.00", RecipientDto("Борис П."), "49989.00", "")
            }
            else -> error(method.name)
        }
    } as ApiService

    private val main = UnconfinedTestDispatcher()
    /** Every model a test makes: their work ends before Main is swapped back. */
    private val models = mutableListOf<TransferViewModel>()
    @Before fun setMain() = Dispatchers.setMain(main)
    /**
     * The finally block restores Main even if waiting for a model throws.
     */
    @After fun resetMain() = try { models.forEach { it.awaitIdle() } } finally { Dispatchers.resetMain() }

    private fun model() = TransferViewModel(TransferRepository(api)).also { models += it }

    /**
     * Blocks the test thread; if the flow never emits a match, the test fails after 5 s instead of
     * hanging.
     */
    private fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(5_000) { block() } }

    /** A model with the recipient resolved (past the 450 ms debounce) and [amount] typed, ready to submit. */
    private fun ready(amount: String) = model().apply {
        onRecipientChange("+79000000002")
        // Runs the virtual clock past the debounce, so the lookup starts without a real wait.
        main.scheduler.advanceUntilIdle()
        onAmountChange(amount)
        await { state.first { it.canSubmit } }
    }

    @Test
    fun confirmationOnlyAboveTenThousand() {
        ready("10000").run {
            submit()
            assertTrue(await { events.first() } is TransferEvent.Success)
        }
        // Uses a comma decimal, one kopeck above the threshold.
        ready("10000,01").run {
            submit()
            assertEquals(TransferEvent.AskConfirmation, await { events.first() })
            submit(confirmed = true)
            assertTrue(await { events.first() } is TransferEvent.Success)
        }
        // Two keys means exactly two transfer calls, so the AskConfirmation step sent no transfer.
        assertEquals(2, keys.size)
    }

    @Test
    fun retryKeepsIdempotencyKey() {
        failures = 1
        ready("100").run {
            submit()
            val failed = await { state.first { it.error != null } }
            assertEquals("Счёт изменился, повторите", failed.error)
            assertTrue(failed.errorRetryable)
            retry()
            assertTrue(await { events.first() } is TransferEvent.Success)
        }
        assertEquals(2, keys.size)
        // The refused attempt and its retry carried the same key.
        assertEquals(keys[0], keys[1])
    }

    @Test
    fun kindSwitchDropsTheLookupInFlight() {
        // Keeps the lookup running for 300 ms of real time, long enough to switch kind while it is
        // in flight.
        lookupMs = 300
        model().run {
            onRecipientChange("+79000000002")
            main.scheduler.advanceUntilIdle()
            await { state.first { it.resolving } }
            onKindChange(RecipientKind.CARD)
            awaitIdle()
            // No recipientError shows that the lookup which finished after the switch left no
            // trace in state.
            assertNull(state.value.recipientError)
        }
    }
}
