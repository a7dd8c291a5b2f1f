/*
 * Gives callers one stream of all reports, newest first, and passes add, update and delete
 * straight to the matching DAO methods.
 */
package com.example.farmdairy.data

import kotlinx.coroutines.flow.Flow

class ReportRepository(private val dao: ReportDao) {

    val allReportsFlow: Flow<List<Report>> = dao.getAllReportsFlow()

    suspend fun addReport(report: Report) {
        dao.insert(report)
    }

    suspend fun updateReport(report: Report) {
        dao.update(report)
    }

    suspend fun deleteReport(report: Report) {
        dao.delete(report)
    }
}
