// Stand-in of CameraX for this build: CameraX is not served here, so this holds only what the
// app's scanner calls.
package androidx.camera.core

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/** Анализ кадров: привязанная камера отдаёт кадры анализатору на его executor. */
class ImageAnalysis private constructor() : UseCase() {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var target: Pair<Executor, Analyzer>? = null

    /** Кадр в работе у анализатора: до его close() новые кадры пропускаются. */
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    /**
     * Called by the bound camera for every frame. Like STRATEGY_KEEP_ONLY_LATEST, a frame is dropped
     * while the previous one is not closed yet.
     */
    internal fun offer(frame: (onClose: () -> Unit) -> ImageProxy) {
        val (executor, analyzer) = target ?: return
        if (!busy.compareAndSet(false, true)) return
        val image = frame { busy.set(false) }
        try {
            executor.execute { analyzer.analyze(image) }
        } catch (_: RejectedExecutionException) {
            // The analyzer's executor is shut down already: the frame is dropped.
            image.close()
        }
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
