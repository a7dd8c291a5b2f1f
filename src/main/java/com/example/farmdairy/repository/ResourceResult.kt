/*
 * A success or error outcome; Error is typed Nothing, so it fits any ResourceResult.
 */
package com.example.farmdairy.repository

sealed class ResourceResult<out T> {
    data class Success<T>(val data: T) : ResourceResult<T>()
    data class Error(val message: String) : ResourceResult<Nothing>()
}
