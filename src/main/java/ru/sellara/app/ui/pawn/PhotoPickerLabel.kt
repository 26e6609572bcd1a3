/*
 * Picks the photo button label: the "add" text while no photo URL is set, the "replace" text once
 * one exists.
 */
package ru.sellara.app.ui.pawn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PhotoPickerLabel(
    private val photoUrl: String?,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (photoUrl == null) "Добавить фото" else "Заменить фото")
    }
}
