package com.example.farmdairy.api

// Login
data class LoginResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: UserInfo
)
