/*
 * Wraps the auth API calls and local session storage behind suspend functions that return
 * AuthResult instead of throwing. Login, password change and profile fetch each map non-success
 * HTTP codes and thrown exceptions to Error with a user-facing message. Only a successful login
 * writes to TokenManager. logout, the login checks and getUserInfo read or clear that stored state
 * without contacting the server.
 */
package com.example.farmdairy.auth

import android.content.Context
import com.example.farmdairy.api.ApiService
import com.example.farmdairy.api.ChangePasswordRequest
import com.example.farmdairy.api.LoginRequest
import com.example.farmdairy.api.RetrofitClient
import com.example.farmdairy.api.UserInfo
import kotlinx.coroutines.flow.Flow

/**
 * Repository for auth operations: login, change password, logout.
 */
class AuthRepository(context: Context) {

    /**
     * All local session state (tokens and cached user fields) is read and written only through
     * this manager.
     */
    private val tokenManager = TokenManager(context)
    private val apiService = RetrofitClient.apiService

    suspend fun login(username: String, password: String): AuthResult<UserInfo> {
        return try {
            val response = apiService.login(LoginRequest(username, password))
            if (response.isSuccessful) {
                // A successful status with an empty body counts as a failure, so no tokens are
                // stored.
                val body = response.body() ?: return AuthResult.Error("Грешка при вход")
                // Tokens and user fields are saved before Success is returned, so isLoggedIn and
                // getUserInfo see them as soon as login completes.
                tokenManager.saveTokens(body.accessToken, body.refreshToken)
                tokenManager.saveUserInfo(
                    body.user.id,
                    body.user.username,
                    body.user.fullName,
                    body.user.role
                )
                AuthResult.Success(body.user)
            } else {
                // A 401 gets the wrong-credentials message; any other code is appended, so a 500
                // yields a message ending in 500.
                val msg = when (response.code()) {
                    401 -> "Грешно потребителско име или парола"
                    else -> "Грешка при вход: ${response.code()}"
                }
                AuthResult.Error(msg)
            }
        } catch (e: Exception) {
            // Network and parsing exceptions become an Error carrying the exception's message
            // instead of propagating to the caller.
            AuthResult.Error("Грешка при свързване: ${e.message}")
        }
    }

    suspend fun changePassword(oldPassword: String, newPassword: String): AuthResult<Unit> {
        return try {
            val response = apiService.changePassword(ChangePasswordRequest(oldPassword, newPassword))
            if (response.isSuccessful) {
                AuthResult.Success(Unit)
            } else {
                // 400 and 401 get distinct messages; every other failure code shares one generic
                // message.
                val msg = when (response.code()) {
                    400 -> "Новата парола е невалидна"
                    401 -> "Грешна текуща парола"
                    else -> "Грешка при смяна на парола"
                }
                AuthResult.Error(msg)
            }
        } catch (e: Exception) {
            AuthResult.Error("Грешка при свързване: ${e.message}")
        }
    }

    suspend fun getProfile(): AuthResult<UserInfo> {
        return try {
            val response = apiService.getProfile()
            if (response.isSuccessful) {
                val info = response.body()
                if (info != null) AuthResult.Success(info)
                else AuthResult.Error("Няма данни за потребител")
            } else {
                AuthResult.Error("Грешка при зареждане на профил")
            }
        } catch (e: Exception) {
            AuthResult.Error("Грешка при свързване: ${e.message}")
        }
    }

    suspend fun logout() {
        // Only local storage is cleared; no request tells the server about the logout.
        tokenManager.clearTokens()
    }

    suspend fun isLoggedIn(): Boolean = tokenManager.isLoggedIn()

    fun isLoggedInFlow(): Flow<Boolean> = tokenManager.isLoggedInFlow()

    suspend fun getUserInfo(): UserInfo? {
        // Returns null if any one of the four stored fields is missing; fields TokenManager does
        // not keep are filled with null and false.
        val id = tokenManager.getUserId() ?: return null
        val username = tokenManager.getUsername() ?: return null
        val fullName = tokenManager.getFullName() ?: return null
        val role = tokenManager.getRole() ?: return null
        return UserInfo(id, username, fullName, null, role, null, false)
    }
}
