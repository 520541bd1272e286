/*
 * Holds every argument of one restartGalleryScreen call and replays the call on each invoke,
 * adding only the Composer and Int given at that moment. The captured values never change after
 * construction.
 */
package com.mimevo.app.ui

import androidx.compose.runtime.Composer
import com.mimevo.app.data.api.ApiService

/**
 * Calls restartGalleryScreen again with the captured arguments. changed is the mask stored at
 * capture time; the second Int comes from this invocation.
 */
public class GalleryScreenRestart(
    private val response: ApiService.GalleryResponse,
    private val isLoading: Boolean,
    private val isEmpty: Boolean,
    private val title: String,
    private val subtitle: String,
    private val onItemClick: (ApiService.GalleryMedia) -> Unit,
    private val onBack: () -> Unit,
    private val onRefresh: () -> Unit,
    private val content: Function2<Composer, Int, Unit>,
    private val changed: Int
) : Function2<Composer, Int, Unit> {
    public override fun invoke(composer: Composer, force: Int) {
        // Arguments go by position: the ten captured values come first, then composer and force,
        // so this order must follow restartGalleryScreen's parameter list.
        restartGalleryScreen(
            response,
            isLoading,
            isEmpty,
            title,
            subtitle,
            onItemClick,
            onBack,
            onRefresh,
            content,
            changed,
            composer,
            force
        )
    }
}
