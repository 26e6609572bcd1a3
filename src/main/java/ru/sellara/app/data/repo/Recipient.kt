package ru.sellara.app.data.repo

import ru.sellara.app.domain.Money

/** Получатель: имя, маскированный реквизит, фиксированная сумма и комментарий. */
data class Recipient(val name: String, val masked: String?, val fixedAmount: Money?, val comment: String?)
