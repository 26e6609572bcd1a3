package ru.sellara.app.ui.qr

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Рисует содержимое QR (payload от сервера) как чёрно-белую картинку. */
object QrRenderer {
    private const val SIZE = 512

    /** Картинка QR-кода или null, если payload не помещается в код. */
    fun render(payload: String): ImageBitmap? = runCatching {
        // UTF-8, as QrAnalyzer reads it back, so Cyrillic names and comments survive the round trip.
        val matrix = QRCodeWriter().encode(
            payload, BarcodeFormat.QR_CODE, SIZE, SIZE,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1),
        )
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
        }.asImageBitmap()
    }.getOrNull()
}
