/*
 * Queries for lands: a name-sorted Flow of all lands, a single lookup that returns null when the
 * id is absent, a bulk insert that replaces on conflict, and a full delete.
 */
package com.example.farmdairy.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface LandDao {
    @Query("SELECT * FROM lands ORDER BY name ASC")
    fun getAllLands(): Flow<List<Land>>

    @Query("SELECT * FROM lands WHERE id = :id")
    suspend fun getLandById(id: Int): Land?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(lands: List<Land>)

    @Query("DELETE FROM lands")
    suspend fun deleteAll()
}
