/*
 * Holds four fixed top-bar contents for FlightsListScreen. Each is made once by
 * composableLambdaInstance from a key and a block, and stored as a Function2 of Composer and Int.
 * The screen casts each back to a composable function type where it passes it to TopAppBar or
 * IconButton.
 */
package com.mimevo.app.ui.flights

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds the screen's constant composable lambdas so each is built once and shared rather than
 * recreated on every recomposition. The casts to Function2 are unchecked, hence the suppression.
 */
@Suppress("UNCHECKED_CAST")
internal object FlightsListScreenLambdas {
    /**
     * Each key must stay unique within this object; tracked is false and the blocks capture
     * nothing.
     */
    internal val flightsTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -606978782,
        tracked = false,
        block = @Composable {
            // The title slot's whole content: a plain Text in the top bar's default style.
            Text("Flights")
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The auto-mirrored arrow flips to point the other way in right-to-left layouts.
     */
    internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1722146659,
        tracked = false,
        block = @Composable {
            // The second argument is the content description that accessibility services read
            // aloud.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
        }
    ) as Function2<Composer, Int, Unit>

    internal val refreshIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1248306612,
        tracked = false,
        block = @Composable {
            // Icons.Default is an alias for Icons.Filled, the set that the filled.Refresh import
            // extends.
            Icon(Icons.Default.Refresh, "Refresh")
        }
    ) as Function2<Composer, Int, Unit>

    internal val addFlightIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -655784149,
        tracked = false,
        block = @Composable {
            Icon(Icons.Default.Add, "Add flight")
        }
    ) as Function2<Composer, Int, Unit>
}
