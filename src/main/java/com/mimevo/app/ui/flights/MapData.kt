package com.mimevo.app.ui.flights

/**
 * Result of a map selection: coordinates, location name and the map data as JSON.
 */
data class MapData(
    val latitude: Double?,
    val longitude: Double?,
    val location: String?,
    val mapDataJson: String?
)
