package ru.sellara.app.domain

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Денежная сумма. Внутри — [BigDecimal].
 */
@JvmInline
value class Money(val value: BigDecimal) : Comparable<Money> {

    /**
     * Compares ignoring scale, so 1.5 and 1.50 compare as equal.
     */
    override fun compareTo(other: Money): Int = value.compareTo(other.value)

    operator fun plus(other: Money): Money = Money(value.add(other.value))
    operator fun minus(other: Money): Money = Money(value.subtract(other.value))

    /** Процент от суммы, например `1.5` для 1,5 %. Округление — половина вверх. */
    fun percent(percent: BigDecimal): Money =
        Money(value.multiply(percent).divide(BigDecimal(100)).setScale(2, RoundingMode.HALF_UP))

    /** Ограничить сумму диапазоном [min]..[max]. */
    fun coerce(min: Money, max: Money): Money =
        when {
            value < min.value -> min
            value > max.value -> max
            else -> this
        }

    val isPositive: Boolean get() = value.signum() > 0
    val isZero: Boolean get() = value.signum() == 0

    /** Строка для отправки на сервер: два знака после точки. */
    fun toApiString(): String = value.setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** Для глаза: разделитель разрядов — узкий неразрывный пробел, «,» после рублей. */
    fun format(withSymbol: Boolean = true): String {
        val scaled = value.setScale(2, RoundingMode.HALF_UP)
        // Rounding first guarantees exactly two fraction digits before splitting.
        val plain = scaled.toPlainString() // "11500.00", возможно с минусом
        val negative = plain.startsWith("-")
        val parts = plain.removePrefix("-").split(".")
        // Groups from the right via double reversal: "1234567" becomes "1 234 567".
        val grouped = parts[0].reversed().chunked(3).joinToString("\u202F").reversed()
        return buildString {
            if (negative) append('\u2212') // типографский минус
            append(grouped)
            append(',')
            append(if (parts.size > 1) parts[1] else "00")
            if (withSymbol) append("\u00A0КР") // неразрывный пробел + «КР»
        }
    }

    companion object {
        val ZERO: Money = Money(BigDecimal.ZERO.setScale(2))

        /** Из поля ввода: принимает "1 500,50", "1500.5", " 99 ". null, если не распарсилось. */
        fun parse(raw: String?): Money? {
            if (raw == null) return null
            // Разделители тысяч: обычный пробел, неразрывный \u00A0 и узкий \u202F.
            val cleaned = raw.filterNot { it.isWhitespace() || it == '\u00A0' || it == '\u202F' }
                .replace(',', '.')
                .ifEmpty { null } ?: return null
            // Input like "1.2.3" or "abc" returns null.
            val decimal = cleaned.toBigDecimalOrNull() ?: return null
            // Rounds half up to kopecks: "99.999" becomes 100.00.
            return Money(decimal.setScale(2, RoundingMode.HALF_UP))
        }

        fun of(value: BigDecimal): Money = Money(value.setScale(2, RoundingMode.HALF_UP))
    }
}
