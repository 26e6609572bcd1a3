package ru.sellara.app.ui.transfer

/** Карточка-предупреждение «выплаты заморожены до …». */
data class OutboundLock(val unlocksAtIso: String?, val daysLeft: Int)
