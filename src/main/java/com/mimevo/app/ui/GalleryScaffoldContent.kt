/*
 * Packs the gallery list's arguments into one callable object. The object has the (padding,
 * composer, change mask) shape that a scaffold's content takes, so the list can be passed where
 * such a lambda is expected. Calling it draws the list through galleryScaffoldContent.
 */
package com.mimevo.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.mimevo.app.data.api.ApiService

/**
 * Scaffold content lambda. It forwards the captured gallery state, plus the padding the scaffold
 * supplies, to galleryScaffoldContent and passes the caller's change mask through unchanged.
 */
public class GalleryScaffoldContent(
    private val isLoading: Boolean,
    private val isEmpty: Boolean,
    private val response: ApiService.GalleryResponse,
    private val emptyText: String,
    private val onItemClick: (ApiService.GalleryMedia) -> Unit,
    private val baseUrl: String,
    private val selectedMedia: MutableState<ApiService.GalleryMedia?>
) : Function3<PaddingValues, Composer, Int, Unit> {
    /**
     * The fields are fixed at construction, so new values need a new instance.
     */
    public override fun invoke(paddingValues: PaddingValues, composer: Composer, changed: Int) {
        galleryScaffoldContent(
            isLoading,
            isEmpty,
            response,
            emptyText,
            onItemClick,
            baseUrl,
            selectedMedia,
            paddingValues,
            composer,
            changed
        )
    }
}
