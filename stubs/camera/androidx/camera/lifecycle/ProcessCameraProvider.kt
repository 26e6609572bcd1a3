// Stand-in of CameraX for this build: CameraX is not served here, so this holds only what the
// app's scanner calls. The "camera" is the image file named by the system property
// sellara.camera.frame: while use cases are bound, its luminance goes to every ImageAnalysis as
// the Y plane of a frame, about every 200 ms; with the property unset no frames come.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

/** Камера процесса: use case'ы привязываются к жизненному циклу и получают кадры. */
class ProcessCameraProvider private constructor() {

    private val bound = CopyOnWriteArrayList<UseCase>()
    private var ticker: ScheduledExecutorService? = null

    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        bound.addAll(useCases)
        if (ticker == null) {
            ticker = Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "camera-stand-in").apply { isDaemon = true }
            }.apply { scheduleWithFixedDelay(::tick, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS) }
        }
    }

    @Synchronized
    fun unbindAll() {
        bound.clear()
        ticker?.shutdownNow()
        ticker = null
    }

    private fun tick() {
        val path = System.getProperty(FRAME_PROPERTY) ?: return
        val analyses = bound.filterIsInstance<ImageAnalysis>()
        if (analyses.isEmpty()) return
        // An unreadable file gives no frame this time; an exception would stop the ticker.
        val luma = runCatching { readLuminance(File(path)) }.getOrNull() ?: return
        analyses.forEach { analysis -> analysis.offer { onClose -> Frame(luma, onClose) } }
    }

    /** Яркость картинки построчно, байт на пиксель: Y = 0.299 R + 0.587 G + 0.114 B. */
    private class Luminance(val width: Int, val height: Int, val bytes: ByteArray)

    private fun readLuminance(file: File): Luminance? {
        val image = ImageIO.read(file) ?: return null
        val bytes = ByteArray(image.width * image.height)
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                val rgb = image.getRGB(x, y)
                val r = rgb shr 16 and 0xFF
                val g = rgb shr 8 and 0xFF
                val b = rgb and 0xFF
                bytes[y * image.width + x] = ((r * 299 + g * 587 + b * 114) / 1000).toByte()
            }
        }
        return Luminance(image.width, image.height, bytes)
    }

    /** Кадр из одной плоскости Y; close() освобождает анализ для следующего кадра. */
    private class Frame(private val luma: Luminance, private val onClose: () -> Unit) : ImageProxy {
        private val closed = AtomicBoolean(false)
        override val width: Int get() = luma.width
        override val height: Int get() = luma.height
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(
            object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(luma.bytes).asReadOnlyBuffer()
                override val rowStride: Int = luma.width
            },
        )

        override fun close() {
            if (closed.compareAndSet(false, true)) onClose()
        }
    }

    companion object {
        private const val FRAME_PROPERTY = "sellara.camera.frame"
        private const val FRAME_INTERVAL_MS = 200L
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
