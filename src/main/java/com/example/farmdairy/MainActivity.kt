/*
 * Starts the app's single Compose UI. onCreate initializes the shared Retrofit client, builds an
 * AuthRepository, then sets content that wraps MainContent in a theme following a stored dark-mode
 * preference. Retrofit is initialized before setContent so composed screens find the client ready.
 */
package com.example.farmdairy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.example.farmdairy.api.RetrofitClient
import com.example.farmdairy.auth.AuthRepository
import com.example.farmdairy.auth.TokenManager
import com.example.farmdairy.ui.ReportViewModel
import com.example.farmdairy.ui.theme.FarmdairyTheme

class MainActivity : ComponentActivity() {
    
    /**
     * Created lazily on first access and kept by the activity's ViewModelStore across
     * configuration changes.
     */
    val viewModel: ReportViewModel by viewModels()
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var authRepository: AuthRepository
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // RetrofitClient'ı başlat
        RetrofitClient.initialize(this)
        
        // AuthRepository'yi oluştur
        authRepository = AuthRepository(this)
        
        setContent {
            // Tema, kayıtlı karanlık mod ayarını takip eder
            val tokenManager = remember { TokenManager(this@MainActivity) }
            // initial = true draws the first frame dark until the stored flow emits its value.
            val isDarkMode by tokenManager.isDarkModeFlow().collectAsState(initial = true)
            // This scope is cancelled when the composition leaves, so work that MainContent
            // launches in it stops then.
            val coroutineScope = rememberCoroutineScope()
            FarmdairyTheme(darkTheme = isDarkMode) {
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    MainContent(activity = this@MainActivity, coroutineScope = coroutineScope, tokenManager = tokenManager, isDarkMode = isDarkMode)
                }
            }
        }
    }
}
