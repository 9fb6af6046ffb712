package com.dalnetro.tamaandroid.data

import java.util.Date
import java.util.UUID

/**
 * Data class representing a geographic location record
 */
data class GeoData(
    val id: String = UUID.randomUUID().toString(),
    val lat: Double,
    val lng: Double,
    val timestamp: Date
)
