/*
 * Once the page finishes loading, passes the initial latitude, longitude and map JSON to the
 * page's setInitial JavaScript function.
 */
package com.mimevo.app.ui.flights

import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient that passes the initial coordinates and map data to the page after load.
 */
internal class MapDetailClient(
    private val lat: Double?,
    private val lng: Double?,
    private val mapData: String?
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // A missing coordinate is sent as an empty string, and missing map data as an empty JSON
        // array.
        val latStr = lat?.toString() ?: ""
        val lngStr = lng?.toString() ?: ""
        val md = mapData ?: "[]"
        // Base64 stops quotes in the JSON from breaking the single-quoted script literal, and the
        // page decodes it with atob.
        val mdBase64 = Base64.encodeToString(md.toByteArray(), Base64.NO_WRAP)
        view?.evaluateJavascript(
            "(function(){var md=atob('$mdBase64');setInitial('$latStr','$lngStr','',md);})();",
            null
        )
    }
}
