/*
 * Describes one tractor as decoded by Gson, mapping snake_case keys to camelCase properties.
 */
package com.example.farmdairy.api

import com.google.gson.annotations.SerializedName

/**
 * Only id and name are non-null. The land link and timestamp may be absent.
 */
data class TractorResponse(
    val id: Int,
    val name: String,
    val model: String?,
    @SerializedName("registration_number")
    val registrationNumber: String?,
    @SerializedName("land_id")
    val landId: Int?,
    @SerializedName("land_name")
    val landName: String?,
    @SerializedName("created_at")
    val createdAt: String?
)
