/*
 * A grid content-type function as a singleton object, giving null for any argument.
 */
package com.mimevo.app.ui.streams

/**
 * Returns null for every block, so all cells share one content type and reuse each other.
 */
object StreamBlockItemNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(block: Any?): Nothing? {
        return null
    }
}
