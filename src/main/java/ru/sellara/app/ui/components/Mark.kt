package ru.sellara.app.ui.components

/**
 * Параметры декоративной метки: положение, фаза, скорость, размер, прозрачность и наклон,
 * выводимые из индекса через дробные части кратных золотого сечения.
 */
internal data class Mark(
    val x: Float,
    val phase: Float,
    val speed: Float,
    val size: Float,
    val alpha: Float,
    val tilt: Float,
) {
    internal companion object {
        fun forIndex(i: Int): Mark {
            // For non-negative i, a stays in [0,1), so x spans 0.06 to 0.94 and tilt -18 to 18.
            // For example, i=1 gives a≈0.618 and x≈0.604.
            val a = (i * 0.618034f) % 1f
            val b = (2.7f * (i * 0.618034f)) % 1f
            val c = ((i * 0.618034f) * 5.3f) % 1f
            return Mark(
                x = 0.06f + a * 0.88f,
                phase = b,
                speed = 0.6f + c * 0.8f,
                size = 0.07f + b * 0.1f,
                alpha = 0.05f + c * 0.07f,
                tilt = -18f + a * 36f,
            )
        }
    }
}
