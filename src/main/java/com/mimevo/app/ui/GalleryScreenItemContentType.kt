/*
 * Maps a lazy list index to a content type by passing the row of media at that index to
 * contentType.
 */
package com.mimevo.app.ui

import com.mimevo.app.data.api.ApiService

public class GalleryScreenItemContentType(private val contentType: Function1<List<ApiService.GalleryMedia>, Any?>, private val items: List<List<ApiService.GalleryMedia>>) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
