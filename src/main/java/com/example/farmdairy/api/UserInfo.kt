/*
 * Holds the signed-in user's profile details.
 */
package com.example.farmdairy.api

data class UserInfo(
    val id: Int,
    val username: String,
    val fullName: String,
    val email: String?,
    val role: String,
    val companyId: Int?,
    val mustChangePassword: Boolean
)
