package com.example.farmdairy.repository

/**
 * Error and Loading are typed Nothing, so with out T they fit any ReportResult<T>.
 */
sealed class ReportResult<out T> {
    data class Success<T>(val data: T) : ReportResult<T>()
    data class Error(val message: String) : ReportResult<Nothing>()
    /**
     * Loading holds no data, so one shared object serves every T.
     */
    object Loading : ReportResult<Nothing>()
}
