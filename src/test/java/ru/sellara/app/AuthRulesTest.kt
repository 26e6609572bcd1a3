/*
 * Plain JUnit checks of the rules under sign-in and home, run without Robolectric or the backend.
 * ApiException.from turns Retrofit and IO failures into codes, AuthUiState.canSubmit decides
 * whether the form may submit, and Money parses and formats amounts. The last test feeds
 * HomeViewModel a proxy ApiService with canned replies, swapping Dispatchers.Main for an
 * unconfined test dispatcher and putting it back in finally.
 */
package ru.sellara.app

import java.io.IOException
import java.lang.reflect.Proxy
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import ru.sellara.app.data.net.AccountDto
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.net.ApiService
import ru.sellara.app.data.net.ListResponse
import ru.sellara.app.data.net.OperationDto
import ru.sellara.app.data.net.ProfileDto
import ru.sellara.app.data.net.TariffsDto
import ru.sellara.app.data.repo.TransferRepository
import ru.sellara.app.data.repo.WalletRepository
import ru.sellara.app.domain.Money
import ru.sellara.app.ui.auth.AuthMode
import ru.sellara.app.ui.auth.AuthUiState
import ru.sellara.app.ui.home.HomeViewModel

/** Rules under sign-in and home: error mapping, form validation, money text, operation labels. */
class AuthRulesTest {
    /**
     * Builds a Retrofit HttpException around a JSON error body with the given status, and maps it
     * as the app would.
     */
    private fun http(code: Int, body: String) =
        ApiException.from(HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType()))))

    @Test
    fun apiExceptionFrom() {
        // A structured error body supplies code, message and details, while the HTTP status is
        // kept in httpCode.
        val e = http(409, """{"error":"phone_taken","message":"Номер занят","details":{"phone":"+7"}}""")
        assertEquals(listOf("phone_taken", "Номер занят", mapOf("phone" to "+7"), 409), listOf(e.code, e.message, e.details, e.httpCode))
        assertFalse(e.isRetryable)
        // Empty bodies still map by status: 401 to UNAUTHORIZED and 404 to NOT_FOUND.
        assertEquals(ApiException.UNAUTHORIZED, http(401, "").code)
        assertEquals(ApiException.NOT_FOUND, http(404, "").code)
        // A 500 whose body is not JSON falls back to "http_500" and a generic message that carries
        // the status.
        assertEquals(listOf("http_500", "Сервер вернул ошибку 500"), http(500, "oops").let { listOf(it.code, it.message) })
        // IO failures become NETWORK and, unlike the 409 above, count as retryable.
        val net = ApiException.from(IOException("down"))
        assertEquals(ApiException.NETWORK, net.code)
        assertTrue(net.isRetryable)
    }

    @Test
    fun authValidation() {
        // Brackets, spaces and dashes in the phone are accepted. The nickname "1x" would fail, but
        // login mode ignores it.
        val login = AuthUiState(phone = "+7 (999) 123-45-67", password = "password1", nickname = "1x")
        assertTrue(login.canSubmit)
        assertFalse(login.copy(phone = "+7 999 12").canSubmit)
        // A seven-character password is rejected, while the nine-character password1 is accepted.
        assertFalse(login.copy(password = "passwor").canSubmit)
        assertFalse(login.copy(submitting = true).canSubmit)
        // Register mode also validates the nickname: "1x" and the two-letter "Ан" fail, and
        // "Анна_1" passes.
        val register = login.copy(mode = AuthMode.REGISTER)
        assertFalse(register.canSubmit)
        assertFalse(register.copy(nickname = "Ан").canSubmit)
        assertTrue(register.copy(nickname = "Анна_1").canSubmit)
    }

    @Test
    fun moneyParseAndFormat() {
        // Spaces are dropped, a comma is read as the decimal point, and the value is scaled to two
        // places, so " 1 500,5 " gives 1500.50.
        assertEquals(BigDecimal("1500.50"), Money.parse(" 1 500,5 ")!!.value)
        // Extra decimals are rounded to two places: 99.999 becomes 100.00.
        assertEquals(BigDecimal("100.00"), Money.parse("99.999")!!.value)
        // Text with two points, or blank text, gives null instead of throwing.
        assertNull(Money.parse("1.2.3"))
        assertNull(Money.parse(" "))
        // Thousands are grouped with U+202F, the decimal mark is a comma, and U+00A0 precedes КР.
        assertEquals("1\u202F234\u202F567,50\u00A0КР", Money.parse("1234567.5")!!.format())
        // Negatives use the minus sign U+2212, and withSymbol = false drops the currency.
        assertEquals("\u22125,00", Money.parse("-5")!!.format(withSymbol = false))
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun operationLabels() {
        // transactionId reuses the type, so every canned operation has a distinct id.
        fun op(type: String, comment: String? = null) =
            OperationDto(transactionId = type, type = type, direction = "in", amount = "1.00", title = "t", comment = comment, createdAt = "")
        // Replies are keyed by ApiService method name; any other method gets null from the proxy.
        val replies = mapOf(
            "profile" to ProfileDto("u1", "Анна Смирнова", "+79000000001"),
            "mainAccount" to AccountDto("a1", "1.00"),
            "operations" to ListResponse(listOf(op("p2p_phone"), op("p2p_card"), op("p2p_qr"), op("burn", "Лот"), op("topup"))),
            "tariffs" to TariffsDto("1.00", "10.00", "300.00", maxAmount = "30000.00", dailyLimit = "40000.00"),
        )
        // Answers each suspend call at once with its canned reply.
        val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, m, _ ->
            replies[m.name]
        } as ApiService
        // With an unconfined Main, viewModelScope work starts at once on the calling thread.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        try {
            val model = HomeViewModel(WalletRepository(api), TransferRepository(api))
            // Waits, at most five seconds, for the first state that has operations loaded.
            val ops = runBlocking { withTimeout(5_000) { model.state.first { it.operations.isNotEmpty() } } }.operations
            // Lets every model coroutine finish before resetMain swaps the dispatcher back.
            model.awaitIdle()
            // Known p2p types get fixed labels, burn shows its comment, and an unmapped type such
            // as topup gets the generic label.
            assertEquals(
                listOf("Перевод по телефону", "Перевод по карте", "Оплата по QR", "Лот", "Операция"),
                ops.map { it.subtitle },
            )
        } finally {
            Dispatchers.resetMain()
        }
    }
}
