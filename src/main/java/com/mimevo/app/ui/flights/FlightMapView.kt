/*
 * Hosts a local HTML map page in a WebView inside Compose and connects it to Kotlin in both
 * directions. When a page finishes loading, the caller is handed a request function through
 * onGetMapDataReady. Calling that function with a callback stores the callback and runs the page's
 * getMapData() script. The page answers through the AndroidBridge object, whose JSON is parsed
 * into MapData and delivered on the main thread. Location text from the page goes to
 * onLocationSet, JavaScript prompts are answered through a native text dialog, and geolocation
 * requests start a fine-location permission request.
 */
package com.mimevo.app.ui.flights

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * onGetMapDataReady receives a request function; each call of that function takes one callback,
 * which later receives the parsed MapData or null.
 */
@Composable
fun FlightMapView(
    modifier: Modifier = Modifier,
    onGetMapDataReady: (((mapData: MapData?) -> Unit) -> Unit) -> Unit,
    onLocationSet: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the WebView, which is built once, call the newest lambdas passed
    // in on recomposition rather than the ones captured at creation.
    val onReadyRef = rememberUpdatedState(onGetMapDataReady)
    val onLocationRef = rememberUpdatedState(onLocationSet)
    // The grant result is ignored; the geolocation callback below answers the page without waiting
    // for it.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    // The remember keys are State objects, the scope, the context and the launcher, which stay the
    // same across recompositions, so AndroidView keeps receiving the same factory.
    val factory = remember(onLocationRef, onReadyRef, scope, context, permissionLauncher) {
        { ctx: Context ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true

                // JavascriptInterface methods run on a WebView background thread, so every Kotlin
                // callback is posted to the main looper.
                val mainHandler = Handler(Looper.getMainLooper())
                // Holds at most one pending request. A new request overwrites an unanswered one at
                // the set call below, and the overwritten callback is never invoked.
                val callbackHolder = AtomicReference<((MapData?) -> Unit)?>(null)

                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun onLocationSet(loc: String) {
                        mainHandler.post { onLocationRef.value(loc) }
                    }

                    @JavascriptInterface
                    fun getMapDataResult(jsonStr: String?) {
                        // getAndSet(null) hands the callback out once; a second answer, or an
                        // answer with no pending request, finds null and is dropped.
                        val cb = callbackHolder.getAndSet(null)
                        mainHandler.post {
                            if (cb == null) return@post
                            val mapData = if (jsonStr.isNullOrBlank()) null
                            else {
                                try {
                                    var str = jsonStr!!.trim()
                                    // Strip JSON string escaping if present
                                    while (str.startsWith("\"") && str.endsWith("\"") && str.length > 1) {
                                        str = str.drop(1).dropLast(1).replace("\\\"", "\"")
                                    }
                                    val j = JSONObject(str)
                                    // A missing, blank or "[]" map_data yields a null mapDataJson.
                                    // lat and lng are read as text, so 12.5 becomes "12.5" and
                                    // parses, while a missing or non-numeric value becomes null.
                                    val mapRaw = j.optString("map_data", "[]")
                                    val mapDataJson = if (mapRaw == "[]" || mapRaw.isBlank()) null else mapRaw
                                    MapData(
                                        latitude = j.optString("lat", "").toDoubleOrNull(),
                                        longitude = j.optString("lng", "").toDoubleOrNull(),
                                        location = j.optString("location", "").takeIf { it.isNotBlank() },
                                        mapDataJson = mapDataJson
                                    )
                                } catch (e: Exception) { null }
                            }
                            cb(mapData)
                        }
                    }
                }, "AndroidBridge")

                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // Runs after every finished page load, including reloads, so the caller
                        // receives a new request function each time.
                        view?.let { webView ->
                            onReadyRef.value { callback ->
                                try {
                                    callbackHolder.set(callback)
                                    // If getMapData is missing or throws, the script reports null
                                    // so the stored callback is released. If AndroidBridge is
                                    // undefined, no answer arrives.
                                    webView.evaluateJavascript(
                                        "(function(){try{var d=getMapData();if(typeof AndroidBridge!=='undefined'&&AndroidBridge.getMapDataResult){AndroidBridge.getMapDataResult(d);}else if(typeof AndroidBridge!=='undefined'){AndroidBridge.getMapDataResult(null);}}catch(e){if(typeof AndroidBridge!=='undefined')AndroidBridge.getMapDataResult(null);}})();",
                                        null
                                    )
                                } catch (e: Exception) {
                                    // If the script cannot be started, the stored callback is
                                    // cleared and answered with null here.
                                    callbackHolder.getAndSet(null)?.invoke(null)
                                }
                            }
                        }
                    }

                    // Returning false keeps every navigation inside this WebView.
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean = false
                }

                webChromeClient = object : WebChromeClient() {
                    // Returning true tells WebView the prompt is handled here; the page waits
                    // until result.confirm runs after the dialog closes.
                    override fun onJsPrompt(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        defaultValue: String?,
                        result: JsPromptResult?
                    ): Boolean {
                        // Ask for the description in a native dialog and confirm the prompt with it
                        scope.launch {
                            // Suspends until the dialog resumes it. OK gives the trimmed text,
                            // while Cancel or dismissal gives an empty string, so the prompt is
                            // always confirmed and never cancelled.
                            val input = suspendCancellableCoroutine<String> { cont ->
                                val editText = EditText(context).apply {
                                    hint = "Description (optional)"
                                    setText(defaultValue ?: "")
                                    // These padding values are raw pixels, not dp.
                                    setPadding(60, 40, 60, 40)
                                    minWidth = 300
                                }
                                val pad = FrameLayout(context).apply {
                                    addView(editText, FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT
                                    ).apply { leftMargin = 50; rightMargin = 50; topMargin = 30; bottomMargin = 20 })
                                }
                                AlertDialog.Builder(context)
                                    .setTitle("Description")
                                    .setView(pad)
                                    .setPositiveButton("OK") { _, _ -> cont.resume(editText.text.toString().trim()) }
                                    .setNegativeButton("Cancel") { _, _ -> cont.resume("") }
                                    .setOnCancelListener { cont.resume("") }
                                    .create()
                                    .show()
                            }
                            result?.confirm(input)
                        }
                        return true
                    }

                    override fun onGeolocationPermissionsShowPrompt(
                        origin: String?,
                        callback: GeolocationPermissions.Callback?
                    ) {
                        permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
                        // Grants geolocation to the origin right away, without waiting for the
                        // permission result. false means the grant is not retained.
                        callback?.invoke(origin, true, false)
                    }
                }

            }
        }
    }

    // update runs on each recomposition, and the asset page loads only while the WebView has no
    // URL, so recomposition does not reload the page or lose its state. The height is fixed at
    // 400dp after the caller's modifier.
    AndroidView(
        factory = factory,
        modifier = modifier
            .fillMaxWidth()
            .height(400.dp),
        update = { webView ->
            if (webView.url.isNullOrEmpty()) webView.loadUrl("file:///android_asset/map/map.html")
        }
    )
}
