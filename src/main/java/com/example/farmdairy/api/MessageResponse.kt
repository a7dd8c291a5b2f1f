/*
 * Wraps one message string, read from JSON by Gson.
 */
package com.example.farmdairy.api

data class MessageResponse(
    val message: String
)
