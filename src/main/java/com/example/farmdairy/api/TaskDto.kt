/*
 * Holds one task as decoded from JSON by Gson, with @SerializedName mapping snake_case keys such
 * as field_id onto camelCase properties.
 */
package com.example.farmdairy.api

import com.google.gson.annotations.SerializedName

/**
 * Field, assignee and tractor each come as an id plus a display name, both nullable. Only id,
 * operationType and status are non-null types. Dates stay raw strings.
 */
data class TaskDto(
    val id: Int,
    @SerializedName("field_id")
    val fieldId: Int?,
    @SerializedName("field_name")
    val fieldName: String?,
    @SerializedName("land_name")
    val landName: String?,
    @SerializedName("assigned_to")
    val assignedTo: Int?,
    @SerializedName("assigned_name")
    val assignedName: String?,
    @SerializedName("tractor_id")
    val tractorId: Int?,
    @SerializedName("tractor_name")
    val tractorName: String?,
    @SerializedName("operation_type")
    val operationType: String,
    val priority: String?,
    @SerializedName("due_date")
    val dueDate: String?,
    val notes: String?,
    val status: String,
    @SerializedName("completed_at")
    val completedAt: String?
)
