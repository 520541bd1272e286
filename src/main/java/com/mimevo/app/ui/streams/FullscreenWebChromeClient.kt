/*
 * Puts a WebView page's fullscreen view over the activity by adding it to the window's decor view,
 * and removes it again on hide. customView and customViewCallback are set together on show and
 * cleared on hide. A non-null customView means fullscreen is up. Hide comes from the WebView or
 * from leaveFullscreenIfShown.
 */
package com.mimevo.app.ui.streams

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout

/** Shows a page's fullscreen (custom) view over the activity and puts the activity back on hide. */
class FullscreenWebChromeClient(private val activity: Activity) : WebChromeClient() {
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A second fullscreen request while one is shown is turned down at once.
        if (customView != null) {
            callback?.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback
        (activity.window.decorView as ViewGroup).addView(
            view,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    override fun onHideCustomView() {
        val view = customView ?: return
        (activity.window.decorView as ViewGroup).removeView(view)
        customView = null
        // The callback runs after the view is removed and is then dropped, so it is called at most
        // once for each show.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
    }

    /** Hides a shown fullscreen view; the player calls it when it leaves the screen. */
    fun leaveFullscreenIfShown() {
        if (customView != null) onHideCustomView()
    }
}
