/*
 * Runs four payment flows through MainActivity: a transfer by phone, a transfer by card, a receive
 * screen that draws a QR code, and a scan that pays a code created over HTTP. The two transfers
 * each fail first on bad input. scanAndPay signs the receiver in through backend, a JSON client
 * pointed at sellara.api.url, to create the code and to read that user's balance before and after.
 * The camera image comes from a PNG whose path scan puts in the sellara.camera.frame property. The
 * main looper is advanced by hand wherever the app waits on time.
 */
package ru.sellara.app.ui.transfer

import android.Manifest
import androidx.camera.core.ImageProxy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.sellara.app.AppTestRunner
import ru.sellara.app.MainActivity
import ru.sellara.app.SignedOut
import ru.sellara.app.domain.Money
import ru.sellara.app.signIn
import ru.sellara.app.ui.scanner.QrAnalyzer

/** Jobs 7–10 through MainActivity and the backend stand-in: transfers by phone and card, receive, scan and pay. */
@RunWith(AppTestRunner::class)
class TransferJobsTest {
    @get:Rule(order = 0) val signedOut = SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun transferByPhone() {
        openTransfer()
        // Read before sending, so the drop can be checked against the total.
        val before = shown("Баланс: ")
        typeRecipient("Номер телефона", "+79000000099")
        // An unknown number shows a message instead of a name.
        await("Получатель с таким номером не найден")
        // Cleared first, since text input appends to whatever the field holds.
        compose.onNodeWithText("Номер телефона").performTextClearance()
        typeRecipient("Номер телефона", "+79000000002")
        await("Получатель: Борис П.")
        // This is more than the balance holds, so the shortage hint appears.
        compose.onNodeWithText("Сумма, КР").performTextInput("999999")
        await("Не хватает")
        compose.onNodeWithText("Сумма, КР").performTextClearance()
        compose.onNodeWithText("Сумма, КР").performTextInput("1500")
        // 1500 draws a fee of 15, and the total of 1515 is what leaves the balance.
        await("Комиссия: ${kr("15")}")
        compose.onNodeWithText("Перевести").performScrollTo().performClick()
        await("Перевод выполнен")
        await("Итого: ${kr("1515")}")
        // Back on the form, the balance line shows again with the new amount.
        compose.onNodeWithText("Новый перевод").performClick()
        assertEquals(before - Money.parse("1515")!!, shown("Баланс: "))
    }

    @Test
    fun transferByCard() {
        openTransfer()
        compose.onNodeWithText("Карта").performClick()
        compose.onNodeWithText("Номер карты").performTextInput("2200700000000018")
        // The last digit fails the card checksum, unlike the number ending 0025 below.
        await("Проверьте номер карты")
        compose.onNodeWithText("Номер карты").performTextClearance()
        typeRecipient("Номер карты", "2200700000000025")
        // The number is shown masked down to its first and last four digits.
        await("Получатель: Борис П. · 2200 •••• •••• 0025")
        compose.onNodeWithText("Сумма, КР").performTextInput("300")
        compose.onNodeWithText("Перевести").performScrollTo().performClick()
        await("Перевод выполнен")
        // 300 plus a fee of 10.
        await("Итого: ${kr("310")}")
    }

    @Test
    fun receiveShowsQr() {
        compose.signIn("+79000000002", "password2")
        compose.onNodeWithText("Получить").performClick()
        compose.onNodeWithText("Сумма").performTextInput("250")
        compose.onNodeWithText("Комментарий").performTextInput("За кофе")
        compose.onNodeWithText("Создать QR-код").performClick()
        // The code is an image, so it is found by its content description.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("QR-код для оплаты").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun scanAndPay() {
        // Signs the receiver in over HTTP for a bearer token, used by every backend call below.
        val boris = backend("auth/login", """{"phone":"+79000000002","password":"password2"}""")
            .getValue("tokens").jsonObject.getValue("access_token").jsonPrimitive.content
        // The code fixes 120.00 and a comment, which the form must show as set by the receiver.
        val payload = backend("qr", """{"amount":"120.00","comment":"Обед"}""", boris).getValue("payload").jsonPrimitive.content
        val borisBefore = backend("accounts/main", token = boris).getValue("balance").jsonPrimitive.content.toBigDecimal()
        openTransfer()
        // Granted on the application before any scan, since the scanner uses the camera.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The finally block clears the frame property even when an await fails, so no later test
        // sees this image.
        try {
            // Same shape but another type, so the app rejects it as not its own.
            scan("""{"v":1,"t":"other.pay","id":"1","acc":"X"}""")
            await("Это не QR-код КРИПТОРУБЛЯ")
            scan(payload)
            await("Получатель: Борис П.")
            await("Сумма задана получателем")
            // The 120 fixed by the code plus a fee of 10.
            await("Итого: ${kr("130")}")
            await("Обед")
        } finally {
            System.clearProperty("sellara.camera.frame")
        }
        compose.onNodeWithText("Перевести").performScrollTo().performClick()
        await("Перевод выполнен")
        val borisAfter = backend("accounts/main", token = boris).getValue("balance").jsonPrimitive.content.toBigDecimal()
        // The receiver gains exactly 120.00; the fee is not passed on.
        assertEquals("120.00".toBigDecimal(), borisAfter - borisBefore)
        compose.onNodeWithText("Новый перевод").performClick()
        compose.onNodeWithText("Перевести").performScrollTo().performClick()
        // Sending again for the same code is refused as already paid.
        await("Этот QR-код уже оплачен")
    }

    private fun openTransfer() {
        compose.signIn("+79000000001", "password1")
        compose.onNodeWithText("Перевод").performClick()
        // Waits for the balance line and for a non-zero value in it before the test reads the
        // balance.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Баланс: ", substring = true).fetchSemanticsNodes().isNotEmpty() && shown("Баланс: ") != Money.ZERO }
    }

    /** Types the recipient and lets the 450 ms debounce pass on Robolectric's frozen clock. */
    private fun typeRecipient(label: String, value: String) {
        compose.onNodeWithText(label).performTextInput(value)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    }

    /** Puts [text] as a QR code before the stand-in camera and opens the scanner from Transfer. */
    private fun scan(text: String) {
        // The stand-in camera repeats one frame, and ZXing finds no code in about one pixel-perfect
        // render in 400: the first error-correction level whose render the app's analyzer reads is used.
        val matrix = ErrorCorrectionLevel.values().asSequence()
            .map { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.ERROR_CORRECTION to it)) }
            .first { m ->
                var read = false
                // Each candidate goes through QrAnalyzer itself, fed a fake ImageProxy whose
                // callback only sets read.
                QrAnalyzer(0) { read = true }.analyze(object : ImageProxy {
                    override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                        // One luminance byte per pixel in row order: i = 401 is x 1, y 1. A dark
                        // module is 0 and a light one is -1, the byte for 255.
                        override val buffer = ByteBuffer.wrap(ByteArray(400 * 400) { i -> if (m[i % 400, i / 400]) 0 else -1 })
                        // Row stride equals width, so rows carry no padding.
                        override val rowStride = 400
                    })
                    override val width = 400
                    override val height = 400
                    override fun close() {}
                })
                // If no level is read, first throws and the test fails here.
                read
            }
        val image = BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB)
        // The chosen matrix is drawn as a black and white RGB image, then saved as PNG.
        for (x in 0 until 400) for (y in 0 until 400) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        // Removed when the JVM exits.
        val file = File.createTempFile("frame", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        // The path is handed over through this system property.
        System.setProperty("sellara.camera.frame", file.path)
        compose.onNodeWithText("Сканировать QR").performScrollTo().performClick()
        // The scanner is open once its prompt shows.
        await("Наведите камеру на QR-код")
        // QrAnalyzer skips frames within 150 ms of its last attempt by SystemClock, frozen here.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    }

    /**
     * Substring match, so a message inside longer text counts.
     */
    private fun await(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun kr(amount: String) = Money.parse(amount)!!.format()

    private fun shown(prefix: String): Money {
        // Takes the first text of the first node containing prefix. The amount ends in a no-break
        // space and КР, and both are stripped before parsing; the !! fails the test on anything
        // else.
        val text = compose.onNode(hasText(prefix, substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        return Money.parse(text.removePrefix(prefix).removeSuffix("\u00A0КР"))!!
    }

    private fun backend(path: String, body: String? = null, token: String? = null): JsonObject {
        // path is appended to the base URL as given.
        val c = URL(System.getProperty("sellara.api.url") + path).openConnection() as HttpURLConnection
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            // doOutput turns the request into a POST; without a body it stays a GET.
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // The reply must be a JSON object. An error status makes inputStream throw, which fails
        // the test.
        return Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject
    }
}
