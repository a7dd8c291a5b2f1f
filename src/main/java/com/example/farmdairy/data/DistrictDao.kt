/*
 * Queries for districts: the list reads return Flows that emit again after the table changes, and
 * because rows reference lands, their lands must exist before insertAll.
 */
package com.example.farmdairy.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface DistrictDao {
    /**
     * Rows with a null land_name sort first.
     */
    @Query("SELECT * FROM districts ORDER BY land_name, name ASC")
    fun getAllDistricts(): Flow<List<District>>

    @Query("SELECT * FROM districts WHERE land_id = :landId ORDER BY name ASC")
    fun getDistrictsByLandId(landId: Int): Flow<List<District>>

    @Query("SELECT * FROM districts WHERE id = :id")
    suspend fun getDistrictById(id: Int): District?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(districts: List<District>)

    @Query("DELETE FROM districts")
    suspend fun deleteAll()
}
