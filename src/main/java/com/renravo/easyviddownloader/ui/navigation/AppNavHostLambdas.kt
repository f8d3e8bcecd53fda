package com.renravo.easyviddownloader.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.renravo.easyviddownloader.data.engine.EngineState
import com.renravo.easyviddownloader.data.engine.EngineUpdateState
import com.renravo.easyviddownloader.data.settings.AppSettings
import com.renravo.easyviddownloader.ui.FormatSheetState
import com.renravo.easyviddownloader.ui.LinkUiState
import com.renravo.easyviddownloader.ui.settings.SettingsActions

/**
 * Composable lambdas are kept as vals on a singleton object, so each is created once and reused
 * rather than rebuilt on every call.
 */
object AppNavHostLambdas {
  // Host filled with placeholder state and no-op actions.
  internal val appNavHostPreview: @Composable () -> Unit = {
    AppNavHost(
        settings = AppSettings(dynamicColor = false),
        link = LinkUiState(),
        engineState = EngineState.Ready("2026.09.01"),
        active = emptyList(),
        lastFinished = null,
        queue = emptyList(),
        history = emptyList(),
        sheet = FormatSheetState.Hidden,
        engineUpdate = EngineUpdateState.Idle,
        cacheBytes = 0L,
        telemetryTest = null,
        actions = AppActions(),
        settingsActions = SettingsActions(),
        onSaveTreePicked = {},
    )
  }

  /**
   * The string is the icon's content description for accessibility services.
   */
  internal val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Settings, "Settings")
  }
}
