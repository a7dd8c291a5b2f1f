/*
 * Room entity for the reports table, with one row per work entry. An id of 0 lets Room generate
 * the key on insert. Status starts as "PENDING", and engine hours, fuel, inventory and fields data
 * stay null unless they are set.
 */
package com.example.farmdairy.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reports")
data class Report(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val date: Long,
    val tractor: String,
    val operationType: String,
    val land: String,
    val hectares: Double,
    val note: String?,
    val startEngineHours: Double? = null,
    val endEngineHours: Double? = null,
    val status: String = "PENDING",
    val inventory: String? = null,
    val fuelLiters: Double? = null,
    val fieldsData: String? = null,
    val isTransport: Boolean = false
)
