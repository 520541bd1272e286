/*
 * Wraps the broadcast screen's values in an object that is itself a three-argument function of
 * padding, Composer and change flags, so the content can be handed over as a value. Each invoke
 * passes the stored values plus the three call arguments straight to
 * streamBroadcastScaffoldContent. The object has no state beyond its constructor values.
 */
package com.mimevo.app.ui.streams

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.mimevo.app.data.api.ApiService

/**
 * Holds the broadcast screen values so its content can be passed as a Function3. Each call
 * forwards them with the padding, composer and change flags.
 */
class StreamBroadcastScaffoldContent(
    private val rtmpUrl: String,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<*, *>,
    private val block: ApiService.StreamBlock,
    private val stopAndNavigate: () -> Unit,
    private val streamingStateHolder: MutableState<*>,
    private val errorMessageHolder: MutableState<*>,
    private val isStoppingHolder: MutableState<*>,
    private val streamSettingsHolder: MutableState<*>,
) : Function3<PaddingValues, Composer, Int, Unit> {
    /**
     * The four state holders carry no type here, so the callee decides what each one holds.
     */
    override fun invoke(paddingValues: PaddingValues, composer: Composer, changed: Int) {
        // The same holder and callback references are passed on every call, so anything the callee
        // writes into a holder is still there on the next invocation.
        return streamBroadcastScaffoldContent(
            rtmpUrl = rtmpUrl,
            context = context,
            permissionLauncher = permissionLauncher,
            block = block,
            stopAndNavigate = stopAndNavigate,
            streamingStateHolder = streamingStateHolder,
            errorMessageHolder = errorMessageHolder,
            isStoppingHolder = isStoppingHolder,
            streamSettingsHolder = streamSettingsHolder,
            paddingValues = paddingValues,
            composer = composer,
            changed = changed
        )
    }
}
