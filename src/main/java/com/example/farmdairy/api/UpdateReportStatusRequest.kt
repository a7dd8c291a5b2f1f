package com.example.farmdairy.api

// ============ УПРАВЛЕНИЕ ОТЧЕТАМИ ============
data class UpdateReportStatusRequest(
    val status: String
)
