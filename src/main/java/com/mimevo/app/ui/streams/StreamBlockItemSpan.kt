/*
 * Adapts a per-block span function to the grid's index-based signature. It reads items[index] and
 * passes it along with the span scope, so an index outside items throws.
 */
package com.mimevo.app.ui.streams

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.mimevo.app.data.api.ApiService

class StreamBlockItemSpan(
    private val span: Function2<LazyGridItemSpanScope, ApiService.StreamBlock,GridItemSpan>,
    private val items: List<ApiService.StreamBlock>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        return span(scope, items[index])
    }
}
