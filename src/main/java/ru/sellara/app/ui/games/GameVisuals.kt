/*
 * Draws the casino game visuals in Compose: a European roulette wheel that spins to a given
 * pocket, playing cards built from integer codes, and chips. The top-level lists and helpers turn
 * plain integers into pocket order, colours, ranks and suits, and the composables read them.
 * RouletteWheel keeps two Animatables, and the private drawWheel renders their values on every
 * frame. A spin starts only when spinKey changes and result is non-null, and onSettled runs once
 * the wheel stops.
 */
package ru.sellara.app.ui.games

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.sellara.app.ui.theme.KrColors
import kotlin.math.cos
import kotlin.math.sin

/** Номера ячеек в физическом порядке европейского колеса. */
val WHEEL_ORDER = listOf(
    0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10,
    5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26,
)

/**
 * pocketColor and the centre label in RouletteWheel both use this set, so a pocket's colour and
 * its word always agree.
 */
private val RED_NUMBERS = setOf(1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36)

val RouletteRed = Color(0xFFC62740)
val RouletteBlack = Color(0xFF1A1F24)
/** Сукно стола — глубокий зелёный. */
val TableFelt = Color(0xFF0B5138)
/**
 * The outer colour of the tableBrush radial gradient.
 */
val TableFeltDark = Color(0xFF063324)

/**
 * Zero is green, numbers in RED_NUMBERS are red, and every other value is black, including values
 * off the wheel such as 37 or -1.
 */
fun pocketColor(pocket: Int): Color = when {
    pocket == 0 -> KrColors.emeraldBright
    pocket in RED_NUMBERS -> RouletteRed
    else -> RouletteBlack
}

private val SUITS = listOf("♠", "♥", "♦", "♣")
private val RANKS = listOf("Т", "2", "3", "4", "5", "6", "7", "8", "9", "10", "В", "Д", "К")

/**
 * The rank is code % 13 and the suit is (code % 52) / 13; code 27 gives rank index 1, "2", and
 * suit index 2, "♦". Codes of 52 and above wrap onto another deck. The code must not be negative,
 * because Kotlin's % keeps the sign and the index would fall outside the lists.
 */
fun cardRank(code: Int): String = RANKS[code % 13]
fun cardSuit(code: Int): String = SUITS[(code % 52) / 13]
/**
 * Suit indices 1 and 2 are ♥ and ♦, the red suits.
 */
fun cardIsRed(code: Int): Boolean = ((code % 52) / 13) in 1..2

/** Рулетка с анимацией остановки на заданном номере. */
@Composable
fun RouletteWheel(
    result: Int?,
    spinKey: Long,
    onSettled: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Системная анимация выключена (animator_duration_scale = 0): не крутим,
    // мгновенно показываем финальный результат.
    val animationsEnabled = remember(context) {
        // If the setting can't be read, the value falls back to 1f, so animation stays on. Because
        // of remember(context), the setting is read again only when the context changes.
        runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f) > 0f
    }
    // The rotation is remembered across spins and grows by at least five turns each time, so each
    // spin starts from where the last one stopped.
    val wheelRotation = remember { Animatable(0f) }
    val ballDegrees = remember { Animatable(0f) }
    val measurer = rememberTextMeasurer()

    // The effect is keyed only on spinKey, so a new result with the same key does not spin. If the
    // key changes mid-spin, the old effect is cancelled before its onSettled runs.
    LaunchedEffect(spinKey) {
        if (result == null) return@LaunchedEffect
        // indexOf gives -1 for a number that is not on the wheel, and coercing it to 0 stops the
        // wheel on pocket 0's sector.
        val index = WHEEL_ORDER.indexOf(result).coerceAtLeast(0)
        val slice = 360f / WHEEL_ORDER.size
        // Останавливаем ПОД неподвижным маркером сверху: сектор должен оказаться под 0°.
        val desiredModulo = ((-(index * slice + slice / 2f) - wheelRotation.value % 360f) % 360f + 360f) % 360f
        // With animations off, the wheel snaps to the result and the ball drops into its pocket.
        if (!animationsEnabled) {
            wheelRotation.snapTo(wheelRotation.value + desiredModulo)
            ballDegrees.snapTo(index * slice + slice / 2f)
            onSettled()
            return@LaunchedEffect
        }
        ballDegrees.snapTo(0f)
        // The ball runs in a child coroutine alongside the wheel and stops 600 ms earlier. It ends
        // nine turns back, in the middle of the result's pocket, and afterwards moves with the wheel.
        launch { ballDegrees.animateTo(-360f * 9f + index * slice + slice / 2f, tween(3600, easing = CubicBezierEasing(0.1f, 0.75f, 0.2f, 1f))) }
        // animateTo suspends until the wheel stops, so onSettled below runs after both animations
        // have finished.
        wheelRotation.animateTo(
            wheelRotation.value + 360f * 5f + desiredModulo,
            tween(4200, easing = CubicBezierEasing(0.15f, 0.8f, 0.1f, 1f)),
        )
        onSettled()
    }

    Box(modifier = modifier.aspectRatio(1f), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Reading the Animatable values inside the draw lambda redraws the canvas on each
            // animation frame without recomposing.
            drawWheel(wheelRotation.value, ballDegrees.value, measurer)
        }
        // Центр-табло с результатом.
        Box(
            modifier = Modifier
                .size(84.dp)
                .clip(RoundedCornerShape(50))
                .background(Brush.linearGradient(listOf(Color(0xFF1B242B), Color(0xFF0C1114)))),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // The label shows result as soon as it is non-null, whatever the animation is
                // doing. Null shows a dash at half alpha.
                Text(
                    text = (result ?: "—").toString(),
                    style = MaterialTheme.typography.displaySmall,
                    color = result?.let { pocketColor(it) } ?: Color.White.copy(alpha = 0.5f),
                    fontWeight = FontWeight.Bold,
                )
                if (result != null) {
                    Text(
                        text = when {
                            // These are the same rules as pocketColor, written as words.
                            result == 0 -> "зеро"
                            result in RED_NUMBERS -> "красное"
                            else -> "чёрное"
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White.copy(alpha = 0.55f),
                    )
                }
            }
        }
    }
}

/**
 * The layers are drawn in this order: rim, dark ring, rotated pockets and numbers, inner hub,
 * ball, and fixed marker. Each later layer covers the earlier ones, and the hub hides the middle
 * of the sectors.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawWheel(
    rotation: Float,
    ball: Float,
    measurer: androidx.compose.ui.text.TextMeasurer,
) {
    // Using minDimension keeps the wheel round even if the canvas is not square.
    val radius = size.minDimension / 2f
    val center = Offset(size.width / 2f, size.height / 2f)
    val slice = 360f / WHEEL_ORDER.size

    // Дерево колеса.
    drawCircle(
        brush = Brush.linearGradient(listOf(Color(0xFF3A2B18), Color(0xFF6B4B22))),
        radius = radius,
        center = center,
    )
    // This ring sits between the rim and the sectors, which are drawn at 0.9 of the radius.
    drawCircle(Color(0xFF120F0C), radius = radius * 0.93f, center = center)

    // Сегменты — единый canvas с вращением.
    withTransform({ rotate(rotation, pivot = center) }) {
        // Angles start at -90°, which is straight up in Compose, so before rotation the sector for
        // WHEEL_ORDER[0] begins at the top and the sectors run clockwise.
        WHEEL_ORDER.forEachIndexed { i, pocket ->
            val start = -90f + i * slice
            drawArc(
                color = pocketColor(pocket),
                startAngle = start,
                sweepAngle = slice,
                useCenter = true,
                topLeft = Offset(center.x - radius * 0.9f, center.y - radius * 0.9f),
                size = androidx.compose.ui.geometry.Size(radius * 1.8f, radius * 1.8f),
            )
            drawArc(
                color = Color.White.copy(alpha = 0.2f),
                startAngle = start,
                sweepAngle = slice,
                useCenter = true,
                topLeft = Offset(center.x - radius * 0.9f, center.y - radius * 0.9f),
                size = androidx.compose.ui.geometry.Size(radius * 1.8f, radius * 1.8f),
                style = Stroke(width = 1f),
            )
            // Номер, повёрнутый по радиусу к центру.
            val angle = Math.toRadians((start + slice / 2f).toDouble())
            // At 0.75 of the radius the numbers sit outside the hub (0.55) and inside the sector
            // edge (0.9).
            val r = radius * 0.75f
            val text = measurer.measure(
                pocket.toString(),
                style = TextStyle(color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold),
            )
            val tx = center.x + r * cos(angle).toFloat()
            val ty = center.y + r * sin(angle).toFloat()
            // Each number is rotated about its own centre by the sector's middle angle plus 90°,
            // so its top points outward. The sector at index 0 has its middle at -85.14°, which
            // gives a 4.86° tilt, nearly upright.
            withTransform({ rotate(start + slice / 2f + 90f, Offset(tx, ty)) }) {
                drawText(text, topLeft = Offset(tx - text.size.width / 2f, ty - text.size.height / 2f))
            }
        }
    }

    // Вкладыш и шарик.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(Color(0xFF2A343B), Color(0xFF11171B)),
            center = center,
            radius = radius * 0.55f,
        ),
        radius = radius * 0.55f,
        center = center,
    )
    // The ball's angle is measured relative to the wheel's rotation. The -90 places it at the top
    // when both values are 0.
    val ballAngle = Math.toRadians((ball + rotation - 90f).toDouble())
    // The ball track runs between the number ring and the sector edge.
    val trackRadius = radius * 0.84f
    drawCircle(
        color = Color(0xFFF7F3EA),
        radius = radius * 0.045f,
        center = Offset(
            x = center.x + trackRadius * cos(ballAngle).toFloat(),
            y = center.y + trackRadius * sin(ballAngle).toFloat(),
        ),
    )
    // Неподвижный маркер сверху.
    drawCircle(KrColors.gold, radius = radius * 0.035f, center = Offset(center.x, center.y - radius))
}

/** Игральная карта: рубашка или лицо. */
@Composable
fun PlayingCard(
    card: Int?,
    modifier: Modifier = Modifier,
    dimmed: Boolean = false,
) {
    // A null card draws the back. Otherwise the card face shows the rank and suit decoded from the
    // code.
    Box(
        modifier = modifier
            .width(52.dp)
            .aspectRatio(0.7f)
            .shadow(4.dp, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (card == null) Brush.linearGradient(listOf(KrColors.emeraldDark, Color(0xFF06331F)))
                else Brush.linearGradient(listOf(Color.White, Color(0xFFF1F3F5))),
            )
            .padding(6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        if (card == null) {
            // Узор рубашки.
            Canvas(Modifier.fillMaxSize()) {
                val step = size.width / 3f
                // The outer variable picks one of four rows and the inner one picks one of three
                // columns, all spaced by a third of the inner width.
                for (row in 0..3) for (col in 0..2) {
                    drawCircle(KrColors.gold.copy(alpha = 0.35f), radius = step * 0.16f, center = Offset(step * (col + 0.5f), step * (row + 0.5f)))
                }
            }
        } else {
            val color = if (cardIsRed(card)) RouletteRed else RouletteBlack
            // Dimming changes only the face's text; the back is never dimmed.
            val alpha = if (dimmed) 0.45f else 1f
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.align(Alignment.TopStart)) {
                Text(cardRank(card), color = color.copy(alpha = alpha), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                Text(cardSuit(card), color = color.copy(alpha = alpha), style = MaterialTheme.typography.labelSmall)
            }
            // The large corner suit uses 85% of the face alpha.
            Text(
                cardSuit(card),
                color = color.copy(alpha = alpha * 0.85f),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }
    }
}

/** Фишка с номиналом. */
@Composable
fun Chip(value: Int, selected: Boolean, modifier: Modifier = Modifier) {
    // Only 10, 50 and 100 have their own tone; every other value uses RouletteRed.
    val tone = when (value) {
        10 -> Color(0xFF3E7BFA)
        50 -> Color(0xFF1FA97A)
        100 -> Color(0xFFE0A21B)
        else -> RouletteRed
    }
    // The rotation comes after the background, so it turns only the ring and the text drawn
    // inside. The round background looks the same at any angle, so the tilt is seen on the number.
    Box(
        modifier = modifier
            .size(48.dp)
            .shadow(if (selected) 8.dp else 2.dp, RoundedCornerShape(50))
            .clip(RoundedCornerShape(50))
            .background(tone)
            .rotate(if (selected) -6f else 0f),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drawCircle(
                Color.White.copy(alpha = if (selected) 0.9f else 0.45f),
                radius = size.minDimension / 2f - 3.dp.toPx(),
                style = Stroke(2.dp.toPx()),
            )
        }
        Text(value.toString(), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
    }
}

/** Радиальный фон стола. */
fun tableBrush() = Brush.radialGradient(listOf(TableFelt, TableFeltDark), radius = 1400f)
