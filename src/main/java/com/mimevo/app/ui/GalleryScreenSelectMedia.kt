package com.mimevo.app.ui

import androidx.compose.runtime.MutableState
import com.mimevo.app.data.api.ApiService

// Click handler of a gallery card: marks its media as the selected one
internal class GalleryScreenSelectMedia(
    private val media: ApiService.GalleryMedia,
    private val selectedMedia: MutableState<ApiService.GalleryMedia?>
) : Function0<Unit> {
    public override fun invoke() {
        // Writing the state makes every composable that reads selectedMedia recompose.
        selectedMedia.value = media
    }
}
