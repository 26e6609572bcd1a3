package ru.sellara.app.data.repo

import java.math.BigDecimal
import ru.sellara.app.domain.Money

/** Тарифы и лимиты переводов: комиссия, бесплатные переводы, максимум и дневной лимит. */
data class Tariffs(
    val feePercent: BigDecimal,
    val feeMin: Money,
    val feeMax: Money,
    val freeTransfersLeft: Int,
    val maxAmount: Money,
    val dailyLimit: Money,
    val dailySpent: Money,
    val outboundLocked: Boolean,
    val outboundUnlocksAt: String?,
) {
    /** Остаток дневного лимита; не меньше нуля. */
    val dailyAvailable: Money get() = (dailyLimit - dailySpent).coerceAtLeast(Money.ZERO)

    /** Комиссия за сумму: ноль, пока есть бесплатные переводы, иначе процент в пределах [feeMin]..[feeMax]. */
    fun previewFee(amount: Money): Money =
        if (freeTransfersLeft > 0) Money.ZERO else amount.percent(feePercent).coerce(feeMin, feeMax)

    companion object {
        /** Пока тарифы не загружены: всё по нулям. */
        val EMPTY = Tariffs(
            feePercent = BigDecimal.ZERO,
            feeMin = Money.ZERO,
            feeMax = Money.ZERO,
            freeTransfersLeft = 0,
            maxAmount = Money.ZERO,
            dailyLimit = Money.ZERO,
            dailySpent = Money.ZERO,
            outboundLocked = false,
            outboundUnlocksAt = null,
        )
    }
}
