/*
 * Decodes QR codes from CameraX analysis frames with ZXing and passes the first result to
 * onDecoded. analyze() tries at most once per minIntervalMs, decode() reads the luminance plane,
 * and an atomic flag allows one delivery until rearm(). Every frame is closed.
 */
package ru.sellara.app.ui.scanner

import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.atomic.AtomicBoolean

class QrAnalyzer(
    private val minIntervalMs: Long = 150,
    private val onDecoded: (String) -> Unit,
) : ImageAnalysis.Analyzer {

    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.CHARACTER_SET to "UTF-8",
            ),
        )
    }
    /**
     * Set by the first successful delivery; while it is true, frames are closed without decoding.
     */
    private val delivered = AtomicBoolean(false)
    private var lastAttemptAt = 0L

    /** Сброс состояния, чтобы следующий распознанный код снова был доставлен. */
    fun rearm() {
        delivered.set(false)
    }

    override fun analyze(image: ImageProxy) {
        try {
            if (delivered.get()) return
            val now = SystemClock.elapsedRealtime()
            // With the default 150 ms, a frame 100 ms after the last attempt is skipped, while one
            // 150 ms after it is decoded.
            if (now - lastAttemptAt < minIntervalMs) return
            lastAttemptAt = now
            val text = decode(image)
            // compareAndSet lets only one decoded result through per arming.
            if (text != null && delivered.compareAndSet(false, true)) {
                onDecoded(text)
            }
        } catch (_: Throwable) {
            // Любая ошибка анализатора игнорируется, кадр всё равно закрывается.
        } finally {
            // CameraX needs each ImageProxy closed before it sends the next frame, so skipped and
            // failed frames are closed too.
            image.close()
        }
    }

    private fun decode(image: ImageProxy): String? {
        val plane = image.planes[0]
        val buffer = plane.buffer
        val data = ByteArray(buffer.remaining())
        buffer.get(data)
        // Plane 0 is read as luminance, with rowStride as the data width so padded rows are
        // cropped to image.width.
        val source = PlanarYUVLuminanceSource(
            data, plane.rowStride, image.height,
            0, 0, image.width, image.height, false,
        )
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (_: NotFoundException) {
            null
        } finally {
            reader.reset()
        }
    }
}
