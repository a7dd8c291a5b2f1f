/*
 * Describes one land record, where only created_at needs a SerializedName mapping.
 */
package com.example.farmdairy.api

import com.google.gson.annotations.SerializedName

data class LandResponse(
    val id: Int,
    val name: String,
    val description: String?,
    @SerializedName("created_at")
    val createdAt: String?
)
