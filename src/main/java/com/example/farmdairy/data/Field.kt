/*
 * Room table of fields, each tied to a land by a cascading foreign key and optionally to a
 * district, with its area in hectares.
 */
package com.example.farmdairy.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "fields",
    foreignKeys = [
        ForeignKey(
            entity = Land::class,
            parentColumns = ["id"],
            childColumns = ["land_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("land_id"), Index("district_id")]
)
data class Field(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "land_id") val landId: Int,
    @ColumnInfo(name = "land_name") val landName: String?,
    @ColumnInfo(name = "district_id") val districtId: Int?,
    @ColumnInfo(name = "district_name") val districtName: String?,
    val name: String,
    @ColumnInfo(name = "area_hectares") val areaHectares: Double,
    val description: String?,
    @ColumnInfo(name = "created_at") val createdAt: String?
)
