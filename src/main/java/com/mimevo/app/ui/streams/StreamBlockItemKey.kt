/*
 * Turns a per-block key function into an index-based one by reading items[index] and passing it
 * on.
 */
package com.mimevo.app.ui.streams

import com.mimevo.app.data.api.ApiService

class StreamBlockItemKey(
    private val key: Function1<ApiService.StreamBlock, Any>,
    private val items: List<ApiService.StreamBlock>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
