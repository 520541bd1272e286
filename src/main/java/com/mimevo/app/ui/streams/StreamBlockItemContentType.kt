/*
 * Adapts a per-block content-type function to the grid's index-based form by looking up the block
 * in items.
 */
package com.mimevo.app.ui.streams

import com.mimevo.app.data.api.ApiService

class StreamBlockItemContentType(
    private val contentType: Function1<ApiService.StreamBlock, Any?>,
    private val items: List<ApiService.StreamBlock>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
