/*
 * Hosts the app's Compose root, which takes every piece of screen state and both action bundles as
 * arguments and passes them unchanged into the navigation host, wrapped in the theme and a
 * full-size surface. The caller owns all state and callbacks, so changing any argument recomposes
 * from here down. A separate private composable asks once for the notification permission on
 * Android 13 and later. A preview renders the shell with empty lists, null results and default
 * action bundles.
 */
package com.renravo.easyviddownloader

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.content.ContextCompat
import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.download.ActiveDownload
import com.renravo.easyviddownloader.data.engine.EngineState
import com.renravo.easyviddownloader.data.engine.EngineUpdateState
import com.renravo.easyviddownloader.data.settings.AppSettings
import com.renravo.easyviddownloader.ui.FormatSheetState
import com.renravo.easyviddownloader.ui.LinkUiState
import com.renravo.easyviddownloader.ui.navigation.AppActions
import com.renravo.easyviddownloader.ui.navigation.AppNavHost
import com.renravo.easyviddownloader.ui.settings.SettingsActions
import com.renravo.easyviddownloader.ui.theme.EasyVidTheme
import kotlin.collections.emptyList

@Composable
private fun RequestNotificationPermissionOnce() {
    // The runtime notification permission exists only from API 33, so older versions return here,
    // before the launcher is registered. SDK_INT never changes while the app runs, so this early
    // return cannot change the order of composable calls between recompositions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    // The launcher has to be registered during composition. Its result is ignored, so a denial
    // only leaves notifications off.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignore result */ }
    // Keyed on Unit, this effect runs once when the composable enters composition and does not run
    // again on recomposition.
    LaunchedEffect(Unit) {
        // Checking first means no dialog appears when the permission is already granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/**
 * Root app shell.
 *
 * Wraps everything in [EasyVidTheme] and a full-size [Surface]; navigation is
 * delegated to [AppNavHost].
 */
@Composable
fun EasyVidApp(
    settings: AppSettings,
    link: LinkUiState,
    engineState: EngineState,
    active: List<ActiveDownload>,
    lastFinished: DownloadRecord?,
    queue: List<DownloadRecord>,
    history: List<DownloadRecord>,
    sheet: FormatSheetState,
    engineUpdate: EngineUpdateState,
    cacheBytes: Long,
    telemetryTest: String?,
    actions: AppActions,
    settingsActions: SettingsActions,
    onSaveTreePicked: (Uri?) -> Unit,
) {
    // Only the theme mode, dynamic colour and AMOLED flags of settings reach the theme. Everything
    // else in settings goes to the nav host.
    EasyVidTheme(themeMode = settings.themeMode, dynamicColor = settings.dynamicColor, amoledDark = settings.amoledDark) {
        Surface(modifier = Modifier.fillMaxSize()) {
            AppNavHost(
                settings = settings,
                link = link,
                engineState = engineState,
                active = active,
                lastFinished = lastFinished,
                queue = queue,
                history = history,
                sheet = sheet,
                engineUpdate = engineUpdate,
                cacheBytes = cacheBytes,
                telemetryTest = telemetryTest,
                actions = actions,
                settingsActions = settingsActions,
                onSaveTreePicked = onSaveTreePicked,
            )
        }
    }
}

@Preview(name = "EasyVid App", showBackground = true, heightDp = 800)
@Composable
private fun EasyVidAppPreview() {
    // The preview uses a hidden sheet, an idle engine update, zero cache bytes and no telemetry
    // test result, so no sheet or progress UI is drawn.
    EasyVidApp(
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
