/*
 * Room access to the tractors table. The list queries are Flows sorted by name, and the point
 * lookup is a suspend call. Callers can use deleteAll and insertAll together to replace the whole
 * table.
 */
package com.example.farmdairy.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TractorDao {

    @Query("SELECT * FROM tractors ORDER BY name")
    fun getAllTractors(): Flow<List<Tractor>>

    /**
     * SQL equality never matches a NULL landId, so tractors with no land never appear here.
     */
    @Query("SELECT * FROM tractors WHERE landId = :landId ORDER BY name")
    fun getTractorsByLandId(landId: Int): Flow<List<Tractor>>

    /**
     * Returns null when no tractor has this id.
     */
    @Query("SELECT * FROM tractors WHERE id = :id")
    suspend fun getTractorById(id: Int): Tractor?

    @Insert
    suspend fun insertAll(tractors: List<Tractor>)

    @Query("DELETE FROM tractors")
    suspend fun deleteAll()
}
