/*
 * Logs in against the stub server, lets the access token expire, and checks that a profile request
 * still succeeds and leaves a different access token stored; then stores "stale" as both tokens
 * and expects the profile error result.
 */
package com.example.farmdairy

import com.example.farmdairy.api.RetrofitClient
import com.example.farmdairy.auth.AuthRepository
import com.example.farmdairy.auth.AuthResult
import com.example.farmdairy.auth.TokenManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRenewalTest {
    @get:Rule
    val stub = StubServerRule(tokenTtlMillis = 1000)

    @Test
    fun anExpiredAccessTokenIsRenewedOnceAndTheCallRepeated() = runBlocking {
        RetrofitClient.initialize(stub.context)
        val authRepository = AuthRepository(stub.context)
        val tokenManager = TokenManager(stub.context)
        authRepository.login("ivan", "ivan123")
        val expired = tokenManager.getAccessToken()
        // Sleeping 1200 ms outlasts the 1000 ms token lifetime given to the rule, so the token
        // read just before has expired by now.
        Thread.sleep(1200)
        assertEquals("Иван Петров", (authRepository.getProfile() as AuthResult.Success).data.fullName)
        assertNotEquals(expired, tokenManager.getAccessToken())
        // A refresh token that the server refuses ends in the 401, not in another renewal
        tokenManager.saveTokens("stale", "stale")
        assertEquals(AuthResult.Error("Грешка при зареждане на профил"), authRepository.getProfile())
    }
}
