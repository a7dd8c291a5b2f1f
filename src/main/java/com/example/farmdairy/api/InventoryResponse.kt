/*
 * Describes one inventory item, with SerializedName mapping working_width and created_at onto
 * camelCase properties.
 */
package com.example.farmdairy.api

import com.google.gson.annotations.SerializedName

/**
 * The model and workingWidth may be null.
 */
data class InventoryResponse(
    val id: Int,
    val name: String,
    val type: String,
    val model: String?,
    @SerializedName("working_width")
    val workingWidth: Double?,
    @SerializedName("created_at")
    val createdAt: String?
)
