/*
 * Keeps session values in one Preferences DataStore. Every getter reads a single snapshot with
 * first(), while isLoggedInFlow and isDarkModeFlow keep emitting as edits are written. Login state
 * rests only on the access token.
 */
package com.example.farmdairy.auth

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate gives one DataStore per process for this file, which every TokenManager
 * instance shares; DataStore does not allow two active instances on one file.
 */
internal val Context.dataStore by preferencesDataStore(name = "farm_dairy_prefs")

/**
 * Tokens, the logged-in user and the dark-mode setting, kept on the device across restarts.
 */
class TokenManager(context: Context) {

    private val dataStore = context.dataStore

    // Both tokens are written in one edit, so no reader sees a new access token with an old
    // refresh token.
    suspend fun saveTokens(accessToken: String, refreshToken: String) {
        dataStore.edit {
            it[ACCESS_TOKEN] = accessToken
            it[REFRESH_TOKEN] = refreshToken
        }
    }

    suspend fun saveUserInfo(id: Int, username: String, fullName: String, role: String) {
        dataStore.edit {
            it[USER_ID] = id
            it[USERNAME] = username
            it[FULL_NAME] = fullName
            it[ROLE] = role
        }
    }

    // first() suspends until the stored preferences are loaded and returns null when the key is
    // absent.
    suspend fun getAccessToken(): String? = dataStore.data.first()[ACCESS_TOKEN]

    suspend fun getRefreshToken(): String? = dataStore.data.first()[REFRESH_TOKEN]

    suspend fun getUserId(): Int? = dataStore.data.first()[USER_ID]

    suspend fun getUsername(): String? = dataStore.data.first()[USERNAME]

    suspend fun getFullName(): String? = dataStore.data.first()[FULL_NAME]

    suspend fun getRole(): String? = dataStore.data.first()[ROLE]

    /**
     * Removes the tokens and the user; the dark-mode setting stays.
     */
    suspend fun clearTokens() {
        dataStore.edit {
            it.remove(ACCESS_TOKEN)
            it.remove(REFRESH_TOKEN)
            it.remove(USER_ID)
            it.remove(USERNAME)
            it.remove(FULL_NAME)
            it.remove(ROLE)
        }
    }

    // The user fields are not checked; an access token alone counts as logged in.
    suspend fun isLoggedIn(): Boolean = getAccessToken() != null

    // Emits again on every edit, including edits to unrelated keys such as dark mode.
    fun isLoggedInFlow(): Flow<Boolean> = dataStore.data.map { it[ACCESS_TOKEN] != null }

    /**
     * Dark until a setting is stored.
     */
    fun isDarkModeFlow(): Flow<Boolean> = dataStore.data.map { it[DARK_MODE] ?: true }

    suspend fun setDarkMode(enabled: Boolean) {
        dataStore.edit { it[DARK_MODE] = enabled }
    }

    // These strings are the stored key names; renaming one leaves values stored under the old name
    // unread.
    companion object {
        private val ACCESS_TOKEN = stringPreferencesKey("access_token")
        private val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        private val USER_ID = intPreferencesKey("user_id")
        private val USERNAME = stringPreferencesKey("username")
        private val FULL_NAME = stringPreferencesKey("full_name")
        private val ROLE = stringPreferencesKey("role")
        private val DARK_MODE = booleanPreferencesKey("dark_mode")
    }
}
