package ru.sellara.app.ui.transfer

/**
 * Почему экран перевода не даёт нажать «Перевести». Полностью вычисляемо из
 * состояния: один блокер за раз.
 */
enum class TransferBlocker {
    /**
     * Declaration order is not priority; TransferUiState.blocker picks which one applies.
     */
    RECIPIENT_EMPTY,
    RECIPIENT_UNRESOLVED,
    AMOUNT_EMPTY,
    AMOUNT_NOT_POSITIVE,
    AMOUNT_OVER_BALANCE,
    AMOUNT_OVER_LIMIT,
    AMOUNT_OVER_DAILY,
    OUTBOUND_LOCKED,
    IN_PROGRESS,
}
