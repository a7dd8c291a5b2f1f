/*
 * Holds one tractor work report for Gson, mapping snake_case JSON keys onto camelCase properties
 * through SerializedName.
 */
package com.example.farmdairy.api

import com.google.gson.annotations.SerializedName

/**
 * The last four properties have defaults, so callers may omit them; isTransport defaults to false,
 * not null.
 */
data class ReportRequest(
    val date: Long,
    val tractor: String,
    @SerializedName("operation_type") val operationType: String,
    val land: String,
    val hectares: Double,
    @SerializedName("start_engine_hours") val startEngineHours: Double?,
    @SerializedName("end_engine_hours") val endEngineHours: Double?,
    val notes: String?,
    val inventory: String? = null,
    @SerializedName("fuel_liters") val fuelLiters: Double? = null,
    @SerializedName("fields_data") val fieldsData: List<FieldEntryDto>? = null,
    @SerializedName("is_transport") val isTransport: Boolean? = false
)
