package ru.sellara.app.ui.transfer

import ru.sellara.app.data.repo.TransferReceipt

/**
 * One-shot effects to handle once, unlike TransferUiState, which is re-rendered.
 */
sealed interface TransferEvent {
    data class Success(val receipt: TransferReceipt) : TransferEvent

    /** Разовое сообщение для пользователя. */
    data class Message(val text: String) : TransferEvent

    /** Запрос подтверждения перевода — разовое событие, а не состояние. */
    data object AskConfirmation : TransferEvent
}
