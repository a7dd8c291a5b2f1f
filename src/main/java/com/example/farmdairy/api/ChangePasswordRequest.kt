/*
 * JSON body for the change-password call, carrying the old and new passwords.
 */
package com.example.farmdairy.api

data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String
)
