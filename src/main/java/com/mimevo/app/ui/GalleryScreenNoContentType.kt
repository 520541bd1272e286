/*
 * A single shared function value that ignores its argument and always yields null.
 */
package com.mimevo.app.ui

/**
 * Returns null for any input, so no custom value is supplied.
 */
public object GalleryScreenNoContentType : Function1<@ParameterName(name = "it") Any?, Nothing?> {
    public override fun invoke(it: Any?): Nothing? {
        return null
    }
}
