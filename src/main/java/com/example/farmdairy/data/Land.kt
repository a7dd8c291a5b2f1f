/*
 * Room table of lands, the parent rows that districts and fields reference and cascade from.
 */
package com.example.farmdairy.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "lands")
data class Land(
    @PrimaryKey val id: Int,
    val name: String,
    val description: String?,
    @ColumnInfo(name = "created_at") val createdAt: String?
)
