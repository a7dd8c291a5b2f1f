package com.example.farmdairy.api

import com.google.gson.annotations.SerializedName

/**
 * Holds totals per operation type, but count and totalHectares are strings, so callers must parse
 * them before doing arithmetic.
 */
data class OperationStat(
    @SerializedName("operation_type")
    val operationType: String,
    val count: String,
    @SerializedName("total_hectares")
    val totalHectares: String
)
