/*
 * Room table of districts, each owned by a land through land_id; deleting that land deletes its
 * districts by cascade.
 */
package com.example.farmdairy.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "districts",
    foreignKeys = [
        ForeignKey(
            entity = Land::class,
            parentColumns = ["id"],
            childColumns = ["land_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("land_id")]
)
data class District(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "land_id") val landId: Int,
    @ColumnInfo(name = "land_name") val landName: String?,
    val name: String,
    val description: String?,
    @ColumnInfo(name = "created_at") val createdAt: String?
)
