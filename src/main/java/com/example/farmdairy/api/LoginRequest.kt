package com.example.farmdairy.api

// Login
data class LoginRequest(
    val username: String,
    val password: String
)
