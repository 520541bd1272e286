package com.mimevo.app.ui

import com.mimevo.app.data.api.ApiService
import com.mimevo.app.data.model.Drone
import com.mimevo.app.data.model.Flight
import com.mimevo.app.data.model.FlightDetail
import com.mimevo.app.data.model.User

// ========== Pomocné funkce pro čtení hodnot ze State ==========

private fun readCurrentUser(currentUser: androidx.compose.runtime.State<User>): User {
    // Reading value here still counts as a read by the snapshot observer of whoever calls this
    // during composition, so that caller recomposes when the state changes, even though the read
    // sits outside a composable body.
    return currentUser.value
}

/**
 * A null value is passed through unchanged with no default, so callers must handle null apart from
 * the loading flag.
 */
private fun readProfile(profile: androidx.compose.runtime.State<ApiService.ProfileResponse?>): ApiService.ProfileResponse? {
    return profile.value
}

private fun readReservations(reservations: androidx.compose.runtime.State<List<ApiService.FlightReservationItem>>): List<ApiService.FlightReservationItem> {
    return reservations.value
}

private fun readIsLoadingReservations(isLoadingReservations: androidx.compose.runtime.State<Boolean>): Boolean {
    return isLoadingReservations.value
}

private fun readGallery(gallery: androidx.compose.runtime.State<ApiService.GalleryResponse?>): ApiService.GalleryResponse? {
    return gallery.value
}

private fun readIsGalleryLoading(isGalleryLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isGalleryLoading.value
}

private fun readIsGalleryUploading(isGalleryUploading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isGalleryUploading.value
}

private fun readIsProfileLoading(isProfileLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isProfileLoading.value
}

/**
 * Returns the list held at call time; a copy kept in a local does not follow later changes, so
 * read again on each recomposition.
 */
private fun readFlights(flights: androidx.compose.runtime.State<List<Flight>>): List<Flight> {
    return flights.value
}

private fun readIsLoading(isLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isLoading.value
}

private fun readDrones(drones: androidx.compose.runtime.State<List<Drone>>): List<Drone> {
    return drones.value
}

private fun readIsDronesLoading(isDronesLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isDronesLoading.value
}

private fun readFlightDetail(flightDetail: androidx.compose.runtime.State<FlightDetail?>): FlightDetail? {
    return flightDetail.value
}

private fun readIsFlightDetailLoading(isFlightDetailLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isFlightDetailLoading.value
}

private fun readStreamBlocks(streamBlocksData: androidx.compose.runtime.State<ApiService.StreamBlocksResponse?>): ApiService.StreamBlocksResponse? {
    return streamBlocksData.value
}

private fun readIsStreamBlocksLoading(isStreamBlocksLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isStreamBlocksLoading.value
}

private fun readVoiceChannels(voiceChannels: androidx.compose.runtime.State<List<ApiService.VoiceChannel>>): List<ApiService.VoiceChannel> {
    return voiceChannels.value
}

private fun readIsVoiceChannelsLoading(isVoiceChannelsLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isVoiceChannelsLoading.value
}
