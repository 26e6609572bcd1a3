package ru.sellara.app.data.repo

import ru.sellara.app.domain.Money

/** Квитанция перевода: номер операции, получатель, сумма, комиссия, итог и баланс после. */
data class TransferReceipt(
    val transactionId: String,
    val recipientName: String,
    val amount: Money,
    val fee: Money,
    val total: Money,
    val balanceAfter: Money,
)
