/*
 * Pairs a field name, which may be null, with its area in hectares.
 */
package com.example.farmdairy.api

data class FieldEntryDto(
    val field: String?,
    val hectares: Double
)
