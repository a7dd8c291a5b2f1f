/*
 * Room table of inventory items with no foreign keys; model and working width may be null.
 */
package com.example.farmdairy.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "inventory_items")
data class InventoryItem(
    @PrimaryKey val id: Int,
    val name: String,
    val type: String,
    val model: String?,
    @ColumnInfo(name = "working_width") val workingWidth: Double?,
    @ColumnInfo(name = "created_at") val createdAt: String?
)
