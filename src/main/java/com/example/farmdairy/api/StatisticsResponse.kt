/*
 * Maps a statistics reply; Gson fills byOperation from the by_operation key.
 */
package com.example.farmdairy.api

import com.google.gson.annotations.SerializedName

data class StatisticsResponse(
    val total: TotalStats,
    @SerializedName("by_operation")
    val byOperation: List<OperationStat>
)
