package com.renravo.easyviddownloader.ui.navigation

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.download.ActiveDownload
import com.renravo.easyviddownloader.data.engine.EngineState
import com.renravo.easyviddownloader.data.engine.EngineUpdateState
import com.renravo.easyviddownloader.data.settings.AppSettings
import com.renravo.easyviddownloader.ui.FormatSheetState
import com.renravo.easyviddownloader.ui.LinkUiState
import com.renravo.easyviddownloader.ui.settings.SettingsActions

/**
 * Composable lambdas are kept as vals on a singleton object, so each is created once and reused
 * rather than rebuilt on every call. AppNavHost arguments are positional, so the order must follow
 * its parameter list, including the unnamed null and 0L slots.
 */
object ComposableSingletons {
  // Host filled with placeholder state and no-op actions.
  internal val appNavHostPreview: @Composable () -> Unit = {
    var settings = AppSettings(dynamicColor = false)
    var linkState = LinkUiState()
    var engineState = EngineState.Ready("2026.09.01")
    var activeDownloads: List<ActiveDownload> = emptyList()
    var historyRecords: List<DownloadRecord> = emptyList()
    var recentRecords: List<DownloadRecord> = emptyList()
    var formatSheetState = FormatSheetState.Hidden
    var engineUpdateState = EngineUpdateState.Idle
    var appActions = AppActions()
    var settingsActions = SettingsActions()
    var onUriSelected: (Uri?) -> Unit = {}
    AppNavHost(
        settings,
        linkState,
        engineState,
        activeDownloads,
        null,
        historyRecords,
        recentRecords,
        formatSheetState,
        engineUpdateState,
        0L,
        null,
        appActions,
        settingsActions,
        onUriSelected,
    )
  }

  /**
   * The string is the icon's content description for accessibility services.
   */
  internal val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Settings, "Settings")
  }
}
