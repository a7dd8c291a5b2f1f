/*
 * Room data access for the reports table. The writes are suspend calls, and the list queries
 * return Flows that emit every report, newest date first, and emit again whenever the table
 * changes.
 */
package com.example.farmdairy.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ReportDao {

    /**
     * Uses the default ABORT conflict strategy, so inserting a report whose id already exists
     * throws.
     */
    @Insert
    suspend fun insert(report: Report)

    /**
     * Finds the row by primary key id, and a report whose id is not in the table changes nothing.
     */
    @Update
    suspend fun update(report: Report)

    @Delete
    suspend fun delete(report: Report)

    @Insert
    suspend fun insertReport(report: Report)

    @Delete
    suspend fun deleteReport(report: Report)

    @Query("SELECT * FROM reports ORDER BY date DESC")
    fun getAllReports(): Flow<List<Report>>

    @Query("SELECT * FROM reports ORDER BY date DESC")
    fun getAllReportsFlow(): Flow<List<Report>>

    /**
     * SUM gives NULL on an empty table, so this returns null there rather than 0.
     */
    @Query("SELECT SUM(hectares) FROM reports")
    suspend fun getTotalHectares(): Double?

    @Query("SELECT COUNT(*) FROM reports WHERE operationType = :operationType")
    suspend fun getReportsCountByType(operationType: String): Int

    @Query("DELETE FROM reports")
    suspend fun deleteAll()
}
