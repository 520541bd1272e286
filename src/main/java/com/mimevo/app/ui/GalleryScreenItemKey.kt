/*
 * Maps a lazy list index to an item key by passing the row of media at that index to key.
 */
package com.mimevo.app.ui

import com.mimevo.app.data.api.ApiService

public class GalleryScreenItemKey(private val key: Function1<List<ApiService.GalleryMedia>, Any?>, private val items: List<List<ApiService.GalleryMedia>>) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
