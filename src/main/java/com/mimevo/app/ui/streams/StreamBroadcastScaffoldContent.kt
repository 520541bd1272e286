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
class StreamBroadcastScreenKtLambda2(
    private val text: String,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val block: ApiService.StreamBlock,
    private val callback: () -> Unit,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
    private val stateD: MutableState<*>,
) : Function3<PaddingValues, Composer, Int, Unit> {
    /**
     * stateA to stateD carry no type here, so the callee decides what each one holds.
     */
    override fun invoke(paddingValues: PaddingValues, composer: Composer, changed: Int) {
        return StreamBroadcastScreenLambda2(
            text = text,
            context = context,
            launcher = launcher,
            block = block,
            callback = callback,
            stateA = stateA,
            stateB = stateB,
            stateC = stateC,
            stateD = stateD,
            paddingValues = paddingValues,
            composer = composer,
            changed = changed
        )
    }
}
