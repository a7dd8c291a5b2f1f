/*
 * Room entity for the tractors table. Callers must supply the id because Room does not generate
 * it, and the land, model and registration fields may be null.
 */
package com.example.farmdairy.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tractors")
data class Tractor(
    @PrimaryKey
    val id: Int,
    val name: String,
    val model: String?,
    val registrationNumber: String?,
    val landId: Int?,
    val landName: String?,
    val createdAt: String?
)
