/*
 * Defines fixed composable lambdas for the settings screen: text and icon slots, plus sample
 * renderings of SettingsContent, EngineRow, FilenameTemplateRow and ConcurrencyRow. Each sample
 * passes hard-coded state and empty callbacks, so interacting with it changes nothing.
 */
package com.renravo.easyviddownloader.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.renravo.easyviddownloader.data.engine.EngineState
import com.renravo.easyviddownloader.data.engine.EngineUpdateState
import com.renravo.easyviddownloader.data.settings.AppSettings

// --- Text and icon slots ---------------------------------------------------

private val settingsTitle = @Composable { Text("Settings") }

/**
 * The content description is what screen readers announce for this icon-only back control.
 */
private val backIcon = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
    )
}

private val saveLocationLabel = @Composable { Text("Save location") }

/**
 * The RowScope receiver matches the content-slot type of Material3 buttons, so this lambda can be
 * passed as button content directly. The receiver-less label lambdas above cannot be passed where
 * this type is expected.
 */
private val resetButton: @Composable RowScope.() -> Unit = { Text("Reset") }

private val sendTestEventLabel = @Composable { Text("Send a test event") }

private val sendButton: @Composable RowScope.() -> Unit = { Text("Send") }

private val exportErrorLogLabel = @Composable { Text("Export error log") }

private val exportErrorLogDescription = @Composable {
    Text("Device, settings, recent activity and any crashes, as a file you can send")
}

private val exportButton: @Composable RowScope.() -> Unit = { Text("Export") }

private val clearCacheLabel = @Composable { Text("Clear cache") }

private val clearButton: @Composable RowScope.() -> Unit = { Text("Clear") }

private val outputTemplateHint = @Composable {
    // The percent sequences are shown as literal text, since Text applies no formatting to its
    // string.
    Text("yt-dlp output template, e.g. %(title)s.%(ext)s")
}

private val updateEngineButton: @Composable RowScope.() -> Unit = { Text("Update engine") }

private val dismissButton: @Composable RowScope.() -> Unit = { Text("Dismiss") }

private val appNameLabel = @Composable { Text("EasyVidDownloader") }

private val versionText = @Composable { Text("Version 0.9.0 (1) release\nDeveloped by Alex Sample") }

// --- Previews --------------------------------------------------------------

private val settingsContentDefault = @Composable {
    // Baseline state: default AppSettings, a Ready engine, an Idle update, a zero cache size, no
    // telemetry result, and default SettingsActions.
    SettingsContent(
        settings = AppSettings(),
        engineState = EngineState.Ready("2025.11.12"),
        engineUpdate = EngineUpdateState.Idle,
        cacheBytes = 0L,
        telemetryTest = null,
        actions = SettingsActions(),
    )
}

private val settingsContentUpdated = @Composable {
    // Filled-in state with a chosen save folder, three concurrent downloads, a finished update
    // message, 12,400,000 bytes of cache and a telemetry reply.
    SettingsContent(
        settings = AppSettings(
            saveTreeUri = "content://tree/primary%3AMovies",
            saveLocationLabel = "Movies/Clips",
            maxConcurrent = 3,
        ),
        engineState = EngineState.Ready("2025.11.12"),
        engineUpdate = EngineUpdateState.Done("Already up to date (2025.11.12)"),
        cacheBytes = 12_400_000L,
        telemetryTest = "Accepted by the server.",
        actions = SettingsActions(),
    )
}

/**
 * Shows the row while an update is Running, to check how the in-progress state renders.
 */
private val engineRowRunning = @Composable {
    EngineRow(
        engineState = EngineState.Ready("2025.11.12"),
        engineUpdate = EngineUpdateState.Running,
        onUpdate = {},
        onDismiss = {},
    )
}

/**
 * A Failed update carries its message for the row to display; onDismiss is the hook for clearing
 * it.
 */
private val engineRowFailed = @Composable {
    EngineRow(
        engineState = EngineState.Ready("2025.11.12"),
        engineUpdate = EngineUpdateState.Failed("Finish or cancel the downloads first - updating replaces files the engine is using."),
        onUpdate = {},
        onDismiss = {},
    )
}

private val filenameTemplateRow = @Composable {
    // In yt-dlp syntax, .80s limits the title to 80 characters before the extension is added.
    FilenameTemplateRow(
        template = "%(title).80s.%(ext)s",
        onChange = {},
    )
}

private val concurrencyRow = @Composable {
    // A mid-range value of 2 for the concurrency control.
    ConcurrencyRow(
        value = 2,
        onChange = {},
    )
}
