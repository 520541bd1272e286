/*
 * A suspend wrapper that calls the given refresh callback once.
 */
package com.mimevo.app.ui.reservation

internal suspend fun refreshReservations(
    onRefreshReservations: () -> Unit
) {
    onRefreshReservations()
}
