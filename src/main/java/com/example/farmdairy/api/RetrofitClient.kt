/*
 * Builds the single ApiService over an OkHttp client whose interceptor and authenticator read and
 * write tokens through TokenManager. initialize must run before apiService is read.
 */
package com.example.farmdairy.api

import android.content.Context
import com.example.farmdairy.R
import com.example.farmdairy.auth.TokenManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one API client. Each call carries the stored access token; on a 401 the token is renewed
 * once with the stored refresh token and the call is repeated.
 */
object RetrofitClient {

    /**
     * lateinit, so reading it before initialize throws UninitializedPropertyAccessException.
     */
    lateinit var apiService: ApiService
        private set

    fun initialize(context: Context) {
        val tokenManager = TokenManager(context)
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = runBlocking { tokenManager.getAccessToken() }
                val request = chain.request()
                chain.proceed(
                    if (token == null) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .authenticator { _, response ->
                val refreshToken = runBlocking { tokenManager.getRefreshToken() }
                // Returning null makes OkHttp hand back the 401 as is. That happens when this 401
                // already followed a retry, when no refresh token is stored, or when the refresh
                // call itself was refused, so a refresh never loops.
                if (response.priorResponse() != null || refreshToken == null ||
                    response.request().url().encodedPath().endsWith("auth/refresh")
                ) return@authenticator null
                // The refresh goes through this same client and blocks this OkHttp thread until it
                // answers.
                val tokens = apiService.refreshTokenSync(mapOf("refreshToken" to refreshToken)).execute().body()
                val accessToken = tokens?.get("accessToken") ?: return@authenticator null
                // The old refresh token is kept if the reply carries no new one.
                runBlocking { tokenManager.saveTokens(accessToken, tokens["refreshToken"] ?: refreshToken) }
                response.request().newBuilder().header("Authorization", "Bearer $accessToken").build()
            }
            .build()
        apiService = Retrofit.Builder()
            .baseUrl(context.getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
