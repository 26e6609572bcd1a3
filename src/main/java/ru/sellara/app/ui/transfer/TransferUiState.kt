package ru.sellara.app.ui.transfer

import ru.sellara.app.data.repo.Recipient
import ru.sellara.app.data.repo.RecipientKind
import ru.sellara.app.data.repo.Tariffs
import ru.sellara.app.data.repo.TransferReceipt
import ru.sellara.app.domain.Money

/**
 * Состояние всего flow перевода. Логика блокеров и расчёта — здесь, в чистом состоянии.
 */
data class TransferUiState(
    // ── Получатель ──
    val kind: RecipientKind = RecipientKind.PHONE,
    val recipientInput: String = "",
    val resolving: Boolean = false,
    val resolved: Recipient? = null,
    val recipientError: String? = null,
    // ── Сумма ──
    /** Введённая сумма. Для фиксированного платежа в расчёте используется сумма получателя. */
    val amountInput: String = "",
    val comment: String = "",
    // ── Контекст и расчёт ──
    val balance: Money = Money.ZERO,
    val tariffs: Tariffs = Tariffs.EMPTY,
    // ── Отправка ──
    val submitting: Boolean = false,
    /** Квитанция успешного перевода. */
    val receipt: TransferReceipt? = null,
    /** Ошибка отправки. */
    val error: String? = null,
    val errorRetryable: Boolean = false,
    /** Блокировка исходящих переводов, если она действует. */
    val outboundLock: OutboundLock? = null,
) {
    /** Сумма для расчёта: у фиксированного платежа — сумма получателя, не ввод. */
    val amount: Money? get() = resolved?.fixedAmount ?: Money.parse(amountInput)
    /**
     * With a fixed amount, amountInput is ignored both in amount and in the empty-amount check.
     */
    val amountIsFixed: Boolean get() = resolved?.fixedAmount != null

    /** Комиссия по тарифам; без суммы — ноль. */
    val fee: Money get() = amount?.let { tariffs.previewFee(it) } ?: Money.ZERO
    /**
     * Example: amount 1 000 with fee 15 gives total 1 015.
     */
    val total: Money get() = (amount ?: Money.ZERO) + fee

    /** Один блокер за раз, в порядке проверки. */
    val blocker: TransferBlocker?
        get() = when {
            // Submitting and the outbound lock win over any input problem.
            submitting -> TransferBlocker.IN_PROGRESS
            outboundLock != null || tariffs.outboundLocked -> TransferBlocker.OUTBOUND_LOCKED
            recipientInput.isBlank() -> TransferBlocker.RECIPIENT_EMPTY
            resolved == null -> TransferBlocker.RECIPIENT_UNRESOLVED
            (amountInput.isBlank() && !amountIsFixed) -> TransferBlocker.AMOUNT_EMPTY
            // Unparseable non-blank input also lands here, not in AMOUNT_EMPTY.
            amount == null || !amount!!.isPositive -> TransferBlocker.AMOUNT_NOT_POSITIVE
            // Balance and daily limit compare the total with fee; the per-transfer maximum
            // compares the amount alone.
            total > balance -> TransferBlocker.AMOUNT_OVER_BALANCE
            amount!! > tariffs.maxAmount -> TransferBlocker.AMOUNT_OVER_LIMIT
            total > tariffs.dailyAvailable -> TransferBlocker.AMOUNT_OVER_DAILY
            else -> null
        }

    /** CTA «Перевести» активен ≡ блокера нет. */
    val canSubmit: Boolean get() = blocker == null

    /** Текст под полем суммы — про блокер по сумме. */
    val amountHint: String?
        get() = when (blocker) {
            // Shortfall includes the fee: total 1 015 against balance 1 000 shows 15.
            TransferBlocker.AMOUNT_OVER_BALANCE -> "Не хватает ${(total - balance).format()}"
            TransferBlocker.AMOUNT_OVER_LIMIT -> "Максимум за перевод — ${tariffs.maxAmount.format()}"
            TransferBlocker.AMOUNT_OVER_DAILY -> "Дневной лимит исчерпан, доступно ${tariffs.dailyAvailable.format()}"
            else -> null
        }
}
