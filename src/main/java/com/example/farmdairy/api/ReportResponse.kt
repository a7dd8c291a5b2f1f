/*
 * Carries the same report fields as ReportRequest plus id, user_id, status, approval and timestamp
 * fields, as Gson maps them from snake_case JSON keys.
 */
package com.example.farmdairy.api

import com.google.gson.annotations.SerializedName

/**
 * date is a Long, while approvedAt, createdAt and updatedAt stay as raw strings that this class
 * never parses; status is the only non-null String.
 */
data class ReportResponse(
    val id: Long,
    @SerializedName("user_id") val userId: Int?,

    val date: Long,
    val tractor: String?,
    @SerializedName("operation_type") val operation_type: String?,
    val land: String?,
    val hectares: Double?,

    @SerializedName("start_engine_hours") val start_engine_hours: Double?,
    @SerializedName("end_engine_hours") val end_engine_hours: Double?,

    val notes: String?,
    val status: String,
    @SerializedName("approved_by") val approvedBy: Int?,
    @SerializedName("approved_at") val approvedAt: String?,

    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("updated_at") val updatedAt: String?,

    val inventory: String? = null,
    @SerializedName("fuel_liters") val fuel_liters: Double? = null,
    @SerializedName("fields_data") val fields_data: List<FieldEntryDto>? = null,
    @SerializedName("is_transport") val is_transport: Boolean? = false
)
