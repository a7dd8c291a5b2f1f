/*
 * Result of an auth call, holding either the data or an error message.
 */
package com.example.farmdairy.auth

sealed class AuthResult<out T> {
    data class Success<T>(val data: T) : AuthResult<T>()
    data class Error(val message: String) : AuthResult<Nothing>()
}
