/*
 * Reads inventory items as a name-sorted Flow, writes them in bulk with rows of an existing id
 * replaced, and clears the whole table.
 */
package com.example.farmdairy.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface InventoryDao {
    @Query("SELECT * FROM inventory_items ORDER BY name ASC")
    fun getAllInventory(): Flow<List<InventoryItem>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<InventoryItem>)

    @Query("DELETE FROM inventory_items")
    suspend fun deleteAll()
}
