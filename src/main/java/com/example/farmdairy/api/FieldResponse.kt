/*
 * Holds one field record read from JSON, with SerializedName mapping the snake_case keys onto
 * camelCase properties.
 */
package com.example.farmdairy.api

import com.google.gson.annotations.SerializedName

/**
 * The id, landId, name and areaHectares are declared non-null, while the land and district
 * details, description and creation time may be null.
 */
data class FieldResponse(
    val id: Int,
    @SerializedName("land_id")
    val landId: Int,
    @SerializedName("land_name")
    val landName: String?,
    @SerializedName("district_id")
    val districtId: Int?,
    @SerializedName("district_name")
    val districtName: String?,
    val name: String,
    @SerializedName("area_hectares")
    val areaHectares: Double,
    val description: String?,
    @SerializedName("created_at")
    val createdAt: String?
)
