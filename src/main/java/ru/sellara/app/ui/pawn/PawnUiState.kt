package ru.sellara.app.ui.pawn

import ru.sellara.app.data.net.PawnItemDto
import ru.sellara.app.data.net.PawnLoanDto
import ru.sellara.app.domain.Money

data class PawnUiState(
    val tab: PawnTab = PawnTab.NEW,
    val title: String = "",
    val description: String = "",
    val valueInput: String = "",
    val category: String = "other",
    val photoUrl: String? = null,
    val uploadingPhoto: Boolean = false,
    val items: List<PawnItemDto> = emptyList(),
    val loans: List<PawnLoanDto> = emptyList(),
    val loading: Boolean = false,
    val busyId: String? = null,
    val error: String? = null,
    val message: String? = null,
) {
    /**
     * Parsed again on every read; null whenever Money.parse yields no value.
     */
    val declaredValue: Money?
        get() = Money.parse(valueInput)

    /**
     * Blocked while any action is busy; title and description count after trimming, so "  ab  "
     * fails the three-character minimum.
     */
    val canSubmit: Boolean
        get() = busyId == null &&
            title.trim().length >= 3 &&
            description.trim().length >= 10 &&
            declaredValue?.let(Money::isPositive) == true
}
