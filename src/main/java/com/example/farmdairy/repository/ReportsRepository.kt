/*
 * Keeps a local Room table of reports in step with a remote API reached through Retrofit, and
 * writes reports out to a CSV file. Each write goes to the server first, and the local table
 * changes only after a successful response. The row stored locally is built from the server's
 * reply, not from the caller's arguments. The network and export methods catch exceptions and
 * return a ReportResult, either Success with the stored data or Error with a message. Reads and
 * totals come straight from the DAO without touching the network.
 */
package com.example.farmdairy.repository

import android.content.Context
import com.example.farmdairy.api.ApiService
import com.example.farmdairy.api.FieldEntryDto
import com.example.farmdairy.api.ReportRequest
import com.example.farmdairy.api.RetrofitClient
import com.example.farmdairy.data.AppDatabase
import com.example.farmdairy.data.Report
import com.example.farmdairy.data.ReportDao
import com.google.gson.Gson
import java.io.File
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow

/**
 * The Context is used both to open the database and to find the app-specific external files
 * directory for CSV exports.
 */
class ReportsRepository(private val context: Context) {

    val apiService: ApiService = RetrofitClient.apiService
    val database: AppDatabase = AppDatabase.getInstance(context)
    private val reportDao: ReportDao = database.reportDao()
    /**
     * One Gson instance converts fieldsData in both directions: a list for the API and a JSON
     * string for the Room entity.
     */
    private val gson = Gson()
    /**
     * Fetches the full list and maps each record to a Report. A missing tractor, operation type or
     * land becomes an empty string, missing hectares becomes 0.0 and a missing transport flag
     * becomes false. fields_data is stored as JSON text. A null body counts as an empty list, so a
     * successful sync with no body clears the local table.
     */
    suspend fun syncReports(): ReportResult<List<Report>> {
        return try {
            val response = apiService.getReports()
            if (response.isSuccessful) {
                val remoteReports = response.body() ?: emptyList()
                val roomReports = remoteReports.map { remoteReport ->
                    Report(
                        id = remoteReport.id,
                        date = remoteReport.date,
                        tractor = remoteReport.tractor ?: "",
                        operationType = remoteReport.operation_type ?: "",
                        land = remoteReport.land ?: "",
                        hectares = remoteReport.hectares ?: 0.0,
                        startEngineHours = remoteReport.start_engine_hours,
                        endEngineHours = remoteReport.end_engine_hours,
                        status = remoteReport.status,
                        note = remoteReport.notes,
                        inventory = remoteReport.inventory,
                        fuelLiters = remoteReport.fuel_liters,
                        fieldsData = remoteReport.fields_data?.let { gson.toJson(it) },
                        isTransport = remoteReport.is_transport ?: false
                    )
                }
                // The server list replaces the local cache completely
                reportDao.deleteAll()
                roomReports.forEach { reportDao.insertReport(it) }
                ReportResult.Success(roomReports)
            } else {
                // On a non-2xx response the local table is left untouched, and the message carries
                // only the status code, for example "Error: 500".
                ReportResult.Error("Error: ${response.code()}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ReportResult.Error(e.message ?: "Unknown error")
        }
    }
    /**
     * Returns the server's version of the new report, including its id and status. For example, if
     * the caller sends 12.5 hectares and the server returns null, the stored row has 0.0.
     */
    suspend fun createReport(
        date: Long,
        tractor: String,
        operationType: String,
        land: String,
        hectares: Double,
        startEngineHours: Double?,
        endEngineHours: Double?,
        notes: String?,
        inventory: String? = null,
        fuelLiters: Double? = null,
        fieldsData: List<FieldEntryDto>? = null,
        isTransport: Boolean = false
    ): ReportResult<Report> {
        return try {
            val request = ReportRequest(
                date = date,
                tractor = tractor,
                operationType = operationType,
                land = land,
                hectares = hectares,
                startEngineHours = startEngineHours,
                endEngineHours = endEngineHours,
                notes = notes,
                inventory = inventory,
                fuelLiters = fuelLiters,
                fieldsData = fieldsData,
                isTransport = isTransport
            )

            val response = apiService.createReport(request)

            if (response.isSuccessful) {
                // If a successful response has no body, !! throws a NullPointerException; the
                // catch below turns it into an Error through its last branch.
                val remoteReport = response.body()!!
                val roomReport = Report(
                    id = remoteReport.id,
                    date = remoteReport.date,
                    tractor = remoteReport.tractor ?: "",
                    operationType = remoteReport.operation_type ?: "",
                    land = remoteReport.land ?: "",
                    hectares = remoteReport.hectares ?: 0.0,
                    startEngineHours = remoteReport.start_engine_hours,
                    endEngineHours = remoteReport.end_engine_hours,
                    status = remoteReport.status,
                    note = remoteReport.notes,
                    inventory = remoteReport.inventory,
                    fuelLiters = remoteReport.fuel_liters,
                    fieldsData = remoteReport.fields_data?.let { gson.toJson(it) },
                    isTransport = remoteReport.is_transport ?: false
                )
                reportDao.insertReport(roomReport)
                ReportResult.Success(roomReport)
            } else {
                ReportResult.Error("Failed to create report: ${response.code()}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A missing column means the local schema is outdated
            val errorMessage = when {
                // The checks run in order and contains is case-sensitive. A message holding both
                // "no such column" and "SQLITE" gets the clear-data instructions, and a lowercase
                // "sqlite" falls through to the raw message.
                e.message?.contains("no such column") == true ->
                    "Грешка в базата данни. Моля, изтрийте данните на приложението от Settings → Apps → Farm Dairy → Storage → Clear Data"
                e.message?.contains("SQLITE") == true ->
                    "Грешка в базата данни: ${e.message}"
                else ->
                    e.message ?: "Неизвестна грешка"
            }
            ReportResult.Error(errorMessage)
        }
    }

    /**
     * Served only from the local table, so it shows whatever the last sync, create, update or
     * delete stored.
     */
    fun getLocalReports(): Flow<List<Report>> = reportDao.getAllReports()

    suspend fun getReportsCountByType(operationType: String): Int {
        return reportDao.getReportsCountByType(operationType)
    }
    /**
     * A null total from the DAO is reported as 0.0.
     */
    suspend fun getTotalHectares(): Double = reportDao.getTotalHectares() ?: 0.0

    /**
     * Rebuilds a request from the local entity and sends it. On success, the server's reply
     * overwrites the local row.
     */
    suspend fun updateReport(report: Report): ReportResult<Report> {
        return try {
            // Unparseable stored fields data is sent as null
            val fieldsData = report.fieldsData?.let {
                try {
                    // Parses into an array class and then converts to a list; the ?. covers
                    // fromJson returning null.
                    gson.fromJson(it, Array<FieldEntryDto>::class.java)?.toList()
                } catch (e: Exception) {
                    null
                }
            }
            val request = ReportRequest(
                date = report.date,
                tractor = report.tractor,
                operationType = report.operationType,
                land = report.land,
                hectares = report.hectares,
                startEngineHours = report.startEngineHours,
                endEngineHours = report.endEngineHours,
                notes = report.note,
                inventory = report.inventory,
                fuelLiters = report.fuelLiters,
                fieldsData = fieldsData,
                isTransport = report.isTransport
            )
            // The Long id is converted to Int for the API call.
            val response = apiService.updateReport(report.id.toInt(), request)
            if (response.isSuccessful) {
                // As in createReport, a successful response without a body throws here and is
                // returned as an Error by the catch.
                val remoteReport = response.body()!!
                val roomReport = Report(
                    id = remoteReport.id,
                    date = remoteReport.date,
                    tractor = remoteReport.tractor ?: "",
                    operationType = remoteReport.operation_type ?: "",
                    land = remoteReport.land ?: "",
                    hectares = remoteReport.hectares ?: 0.0,
                    startEngineHours = remoteReport.start_engine_hours,
                    endEngineHours = remoteReport.end_engine_hours,
                    status = remoteReport.status,
                    note = remoteReport.notes,
                    inventory = remoteReport.inventory,
                    fuelLiters = remoteReport.fuel_liters,
                    fieldsData = remoteReport.fields_data?.let { gson.toJson(it) },
                    isTransport = remoteReport.is_transport ?: false
                )
                // The local row is replaced with what the server returned. Any field the server
                // changes or drops is overwritten here.
                reportDao.update(roomReport)
                ReportResult.Success(roomReport)
            } else {
                ReportResult.Error("Failed to update report: ${response.code()}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ReportResult.Error(e.message ?: "Failed to update report")
        }
    }

    /**
     * The server delete comes first. The local row is removed only if that call succeeds, so a
     * failed or thrown call leaves it in the table.
     */
    suspend fun deleteReport(report: Report): ReportResult<Unit> {
        return try {
            val response = apiService.deleteReport(report.id.toInt())
            if (response.isSuccessful) {
                reportDao.deleteReport(report)
                ReportResult.Success(Unit)
            } else {
                ReportResult.Error("Failed to delete report: ${response.code()}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ReportResult.Error(e.message ?: "Failed to delete report")
        }
    }
    /**
     * Writes the given reports, not the whole table, to fileName in the app's external files
     * directory. On success it returns the file's absolute path.
     */
    suspend fun exportReportsToCsv(reports: List<Report>, fileName: String): ReportResult<String> {
        return try {
            val file = File(context.getExternalFilesDir(null), fileName)
            val writer = OutputStreamWriter(file.outputStream(), Charsets.UTF_8).buffered()

            // The note is always quoted; tractor, operation type and land are quoted when they
            // hold a comma, quote or line break. Quotes inside are doubled.
            val quote = { v: String -> "\"${v.replace("\"", "\"\"")}\"" }
            // Only comma, double quote and \n trigger quoting. For example, the land value North,
            // plot 3 is written as "North, plot 3", and a"b becomes "a""b".
            val csv = { v: String -> if (v.any { it in ",\"\n" }) quote(v) else v }

            // use closes the writer, and with it the file stream, even when a write throws; the
            // exception then reaches the catch.
            writer.use { w ->
                w.write("Date,Tractor,Operation,Land,Hectares,Status,Note\n")
                reports.forEach { report ->
                    val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                        .format(Date(report.date))
                    // Hectares and status are written unquoted, with hectares in Double's own text
                    // form, such as 12.5. A null note is written as an empty quoted field.
                    w.write("$date,${csv(report.tractor)},${csv(report.operationType)},${csv(report.land)},${report.hectares},${report.status},${quote(report.note ?: "")}\n")
                }
            }

            // Unlike the network methods, a failure here returns an Error without printing a stack
            // trace.
            ReportResult.Success(file.absolutePath)
        } catch (e: Exception) {
            ReportResult.Error(e.message ?: "Failed to export")
        }
    }
}
