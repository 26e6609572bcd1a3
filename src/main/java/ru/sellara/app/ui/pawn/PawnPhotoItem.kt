package ru.sellara.app.ui.pawn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun LazyItemScope.PawnPhotoItem(viewModel: PawnViewModel, state: State<PawnUiState>) {
    // The picker only shows newPhotoUrl and uploadingPhoto from state; upload and clear go to the
    // view model.
    PhotoPicker(
        photoUrl = state.value.newPhotoUrl,
        uploading = state.value.uploadingPhoto,
        onPhotoPicked = viewModel::uploadPhoto,
        onClear = viewModel::clearPhoto,
    )
}
