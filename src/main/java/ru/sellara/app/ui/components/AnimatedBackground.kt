/*
 * Paints a full-size moving backdrop behind composable content: two soft radial glows that sway
 * back and forth, and eleven white ruble signs that rise from below the bottom edge to above the
 * top and fade in and out near both ends. AnimatedBackground decides once per context whether to
 * animate, then either runs two infinite linear animations or holds them at fixed values. It feeds
 * those values into drawAuras and drawMark on every Canvas draw. drawMark positions, fades and
 * tilts each mark, and drawRubleMark draws the glyph on a 108-unit grid scaled to the requested
 * side.
 */
package ru.sellara.app.ui.components

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.sellara.app.ui.theme.KrColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Number of marks built once by the remembered list below and drawn on every frame.
 */
private const val MARK_COUNT = 11

val BackgroundSafePadding: Dp = 0.dp

@Composable
fun AnimatedBackground(
    modifier: Modifier = Modifier,
    intensity: Float = 1f,
    content: @Composable BoxScope.() -> Unit
) {
    val context = LocalContext.current
    val inspection = LocalInspectionMode.current
    // Анимация выключена в превью и при нулевом системном масштабе анимаций
    val animationsEnabled = remember(context) {
        // If reading the setting throws, the scale falls back to 1, so animation stays on.
        !inspection && runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            )
        }.getOrDefault(1f) > 0f
    }
    val transition = rememberInfiniteTransition(label = "kr-background")
    // Drift climbs 0→1 over 72 seconds and restarts at 0. With animation off it is held at 0.18,
    // which gives a fixed layout of marks.
    val drift by if (animationsEnabled) {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(72_000, easing = LinearEasing)),
            label = "drift"
        )
    } else {
        remember { mutableFloatStateOf(0.18f) }
    }
    // Breath runs 0→1→0, taking 26 seconds each way, so the glows swing and return. When static it
    // is held at the midpoint 0.5.
    val breath by if (animationsEnabled) {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(26_000, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "breath"
        )
    } else {
        remember { mutableFloatStateOf(0.5f) }
    }
    // Has no keys, so the marks keep their parameters for the life of this composition.
    val marks = remember { List(MARK_COUNT) { Mark.forIndex(it) } }

    Box(modifier.fillMaxSize()) {
        // The Canvas is the first child of the Box, so content() is drawn over it.
        Canvas(Modifier.fillMaxSize()) {
            drawAuras(breath = breath, intensity = intensity)
            marks.forEach { mark -> drawMark(mark, drift, intensity) }
        }
        content()
    }
}

private fun DrawScope.drawAuras(breath: Float, intensity: Float) {
    val width = size.width
    val height = size.height
    // Breath 0..1 covers half a turn: sin goes 0→1→0 while cos goes 1→−1. The green glow's centre
    // therefore moves from (0.40w, 0.22h) through (0.28w, 0.32h) to (0.16w, 0.22h).
    val wobble = sin(breath * PI.toFloat())
    val wobbleX = cos(breath * PI.toFloat())
    val green = Offset(
        x = width * (0.28f + wobbleX * 0.12f),
        y = height * (0.22f + wobble * 0.1f)
    )
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                KrColors.emeraldBright.copy(alpha = 0.2f * intensity),
                Color.Transparent
            ),
            center = green,
            radius = width * 0.85f
        ),
        radius = width * 0.85f,
        center = green
    )
    // The gold glow mirrors the green one: at breath 0 its centre is (0.70w, 0.74h), at 0.5 it is
    // (0.80w, 0.62h), and at 1 it is (0.90w, 0.74h).
    val gold = Offset(
        x = width * (0.8f - wobbleX * 0.1f),
        y = height * (0.74f - wobble * 0.12f)
    )
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                KrColors.gold.copy(alpha = 0.1f * intensity),
                Color.Transparent
            ),
            center = gold,
            radius = width * 0.7f
        ),
        radius = width * 0.7f,
        center = gold
    )
}

private fun DrawScope.drawMark(mark: Mark, drift: Float, intensity: Float) {
    val progress = (drift * mark.speed + mark.phase) % 1f
    val x = size.width * mark.x
    // Progress 0 puts the centre at 1.15h, below the bottom edge, and progress 1 puts it at
    // −0.15h, above the top.
    val y = size.height * (1.15f - progress * 1.3f)
    val markSize = min(size.width, size.height) * mark.size
    val edge = 0.12f
    // Linear ramps over the first and last 12% of travel, e.g. progress 0.06 gives a fade of 0.5.
    val fade = when {
        progress < edge -> progress / edge
        progress > 1f - edge -> (1f - progress) / edge
        else -> 1f
    }
    val alpha = mark.alpha * fade * intensity
    // Skips marks too faint to see.
    if (alpha <= 0.004f) return

    // Rotating about the mark's own centre tilts it without shifting its position.
    withTransform({ rotate(mark.tilt, pivot = Offset(x, y)) }) {
        drawRubleMark(
            topLeft = Offset(x - markSize / 2f, y - markSize / 2f),
            side = markSize,
            color = Color.White.copy(alpha = alpha)
        )
    }
}

/** Знак рубля в сетке 108×108, масштабированный под сторону [side]. */
private fun DrawScope.drawRubleMark(topLeft: Offset, side: Float, color: Color) {
    // For example, a side of 54 gives a factor of 0.5, a 4.5 px main stroke and a 3 px bar stroke.
    val factor = side / 108f
    fun p(x: Float, y: Float) = Offset(
        x = topLeft.x + x * factor,
        y = topLeft.y + y * factor
    )

    val stroke = Stroke(width = 9f * factor, cap = StrokeCap.Round)
    val bar = Stroke(width = 6f * factor, cap = StrokeCap.Round)

    // Stem at x=48 from y 26 to 82, with top and middle arms out to x=61. The arc's box spans
    // 48–74 × 26–52, and its right half joins the two arm ends into a bowl.
    drawLine(color, p(48f, 26f), p(48f, 82f), strokeWidth = stroke.width, cap = stroke.cap)
    drawLine(color, p(48f, 26f), p(61f, 26f), strokeWidth = stroke.width, cap = stroke.cap)
    drawLine(color, p(48f, 52f), p(61f, 52f), strokeWidth = stroke.width, cap = stroke.cap)
    drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = p(48f, 26f),
        size = Size(26f * factor, 26f * factor),
        style = stroke
    )
    // Two thinner crossbars at y 64 and 74, each spanning x 32–64.
    drawLine(color, p(32f, 64f), p(64f, 64f), strokeWidth = bar.width, cap = bar.cap)
    drawLine(color, p(32f, 74f), p(64f, 74f), strokeWidth = bar.width, cap = bar.cap)
}

/**
 * Gives the same square that drawRubleMark maps its 108-unit grid onto.
 */
fun markBounds(topLeft: Offset, side: Float) = Rect(topLeft, Size(side, side))
