/*
 * Carries aggregate report statistics decoded by Gson from snake_case keys.
 */
package com.example.farmdairy.api

import com.google.gson.annotations.SerializedName

/**
 * Every count arrives as a String, so callers must parse before doing arithmetic.
 */
data class TotalStats(
    @SerializedName("total_reports")
    val totalReports: String,
    @SerializedName("total_hectares")
    val totalHectares: String,
    @SerializedName("unique_lands")
    val uniqueLands: String,
    @SerializedName("unique_tractors")
    val uniqueTractors: String
)
