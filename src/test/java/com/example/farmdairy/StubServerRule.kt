package com.example.farmdairy

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.farmdairy.auth.dataStore
import com.example.farmdairy.data.AppDatabase
import farmstub.FarmStubServer
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the stub server on the port that the app's api_base_url names, with fresh data, and
 * empties the app's stored settings and database, which live on across tests in one process.
 */
class StubServerRule(private val tokenTtlMillis: Long = 15 * 60_000L) : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Set only in before(); reading it earlier throws.
     */
    lateinit var server: FarmStubServer

    override fun before() {
        runBlocking { context.dataStore.edit { it.clear() } }
        AppDatabase.getInstance(context).clearAllTables()
        server = FarmStubServer(URL(context.getString(R.string.api_base_url)).port, tokenTtlMillis).start()
    }

    /**
     * Stopping frees the port, which the next test's server binds again.
     */
    override fun after() = server.stop()
}
