/*
 * Carries one tractor position fix, whose property names already use the snake_case form, so no
 * SerializedName is needed.
 */
package com.example.farmdairy.api

data class GpsLocationRequest(
    val tractor_id: Int,
    val latitude: Double,
    val longitude: Double,
    val speed: Float?,
    val heading: Float?,
    val accuracy: Float?
)
