/*
 * Queries for fields, listed by name for all fields, per land or per district, as Flows that
 * re-emit on table changes; insertAll replaces rows that share an id.
 */
package com.example.farmdairy.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface FieldDao {
    @Query("SELECT * FROM fields ORDER BY name ASC")
    fun getAllFields(): Flow<List<Field>>

    @Query("SELECT * FROM fields WHERE land_id = :landId ORDER BY name ASC")
    fun getFieldsByLandId(landId: Int): Flow<List<Field>>

    /**
     * Fields whose district_id is null never match, so they appear only in the other lists.
     */
    @Query("SELECT * FROM fields WHERE district_id = :districtId ORDER BY name ASC")
    fun getFieldsByDistrictId(districtId: Int): Flow<List<Field>>

    @Query("SELECT * FROM fields WHERE id = :id")
    suspend fun getFieldById(id: Int): Field?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(fields: List<Field>)

    @Query("DELETE FROM fields")
    suspend fun deleteAll()
}
