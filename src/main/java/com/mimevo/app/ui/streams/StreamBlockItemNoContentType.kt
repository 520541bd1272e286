package com.mimevo.app.ui.streams

/**
 * Returns null for every block, so the grid falls back to position-based keys.
 */
object StreamBlockItemDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
