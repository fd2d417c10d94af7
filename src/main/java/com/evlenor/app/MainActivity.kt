/*
 * Hosts the Compose UI and links it to EvleNorViewModel. It derives dark or light from the model's
 * theme choice and matches the system bar icons to it. It sends the connect toggle through
 * Android's VPN consent flow before calling connect. The model is started in onStart and stopped
 * in onStop, so its work follows the activity's visible lifecycle.
 */
package com.evlenor.app

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect

class MainActivity : ComponentActivity() {
    /**
     * Obtained via viewModels, so the same model survives configuration changes such as rotation.
     */
    private val model: EvleNorViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Определяем, тёмная ли выбранная тема (SYSTEM — по настройке системы).
            val dark = when (model.themeChoice) {
                ThemeChoice.DARK -> true
                ThemeChoice.LIGHT -> false
                ThemeChoice.SYSTEM -> isSystemInDarkTheme()
            }
            // Согласуем цвет иконок статус/навбара с выбранной темой.
            SideEffect {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // This runs only from API 30 (R). The mask names both light flags, so dark
                    // mode passes 0 and clears them, and light mode sets both, giving dark icons
                    // on light bars.
                    window.insetsController?.setSystemBarsAppearance(
                        if (dark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    )
                }
            }
            // Launcher for the system VPN consent screen; connect runs only on RESULT_OK, so
            // cancelling leaves the state unchanged.
            val vpnPermission = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
            ) { result ->
                if (result.resultCode == Activity.RESULT_OK) model.connect()
            }
            // Только в debug-сборке: extra "auth_preview" принудительно показывает окно авторизации.
            val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            // Needs both a debuggable build and the extra set to true; a missing intent or extra
            // gives false.
            val authPreview = debuggable &&
                intent?.getBooleanExtra("auth_preview", false) == true
            EvleNorTheme(model.themeChoice) {
                EvleNorApp(
                    model = model,
                    onToggle = {
                        when (model.phase) {
                            ConnectionPhase.CONNECTED -> model.disconnect()
                            // ERROR may reconnect; CONNECTING and DISCONNECTING hit the empty
                            // branch, so taps during transitions are ignored.
                            ConnectionPhase.DISCONNECTED, ConnectionPhase.ERROR -> {
                                // A null result means consent was already granted, so connect runs
                                // at once; otherwise the returned intent is launched.
                                val prepare = VpnService.prepare(this@MainActivity)
                                if (prepare == null) model.connect() else vpnPermission.launch(prepare)
                            }
                            else -> {}
                        }
                    },
                    showAuthWindow = authPreview,
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        model.start()
    }

    override fun onStop() {
        model.stop()
        super.onStop()
    }
}
