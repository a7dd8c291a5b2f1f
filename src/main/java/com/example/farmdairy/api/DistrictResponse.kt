/*
 * One district from the districts endpoint; SerializedName maps the snake_case JSON keys, and the
 * nullable fields may be absent.
 */
package com.example.farmdairy.api

import com.google.gson.annotations.SerializedName

data class DistrictResponse(
    val id: Int,
    @SerializedName("land_id") val landId: Int,
    @SerializedName("land_name") val landName: String?,
    val name: String,
    val description: String?,
    @SerializedName("created_at") val createdAt: String?
)
