/*
 * Immutable pawn screen state: the new-item form as raw text, fetched items and loans, and busy,
 * loading and message flags, with checks derived on each read.
 */
package ru.sellara.app.ui.pawn

import ru.sellara.app.data.net.PawnItemDto
import ru.sellara.app.data.net.PawnLoanDto
import ru.sellara.app.domain.Money

data class PawnUiState(
    val tab: PawnTab = PawnTab.NEW,
    val newTitle: String = "",
    val newDescription: String = "",
    val newDeclaredValue: String = "",
    val newKind: String = "other",
    val newPhotoUrl: String? = null,
    val uploadingPhoto: Boolean = false,
    val items: List<PawnItemDto> = emptyList(),
    val loans: List<PawnLoanDto> = emptyList(),
    val isLoading: Boolean = false,
    val busyId: String? = null,
    val errorMessage: String? = null,
    val resultMessage: String? = null,
) {
    /**
     * Re-parsed from the text on every access, not cached.
     */
    val declaredValue: Money?
        get() = Money.parse(newDeclaredValue)

    /**
     * A null value counts as false, so unparsed text blocks submit; a title of " ab " trims to
     * length 2 and fails.
     */
    val canSubmit: Boolean
        get() = busyId == null &&
            newTitle.trim().length >= 3 &&
            newDescription.trim().length >= 10 &&
            declaredValue?.let(Money::isPositive) == true
}
