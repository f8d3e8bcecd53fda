package com.renravo.easyviddownloader.ui.settings

import com.renravo.easyviddownloader.data.settings.FormatPreference
import com.renravo.easyviddownloader.data.settings.ThemeMode

/**
 * Bundle of callbacks for the settings UI. Every callback defaults to a no-op.
 */
data class SettingsActions(
    val onThemeModeChange: (ThemeMode) -> Unit = {},
    val onDynamicColorChange: (Boolean) -> Unit = {},
    val onAmoledChange: (Boolean) -> Unit = {},
    val onPickFolder: () -> Unit = {},
    val onResetFolder: () -> Unit = {},
    val onDefaultFormatChange: (FormatPreference) -> Unit = {},
    val onFilenameTemplateChange: (String) -> Unit = {},
    val onMaxConcurrentChange: (Int) -> Unit = {},
    val onWifiOnlyChange: (Boolean) -> Unit = {},
    val onEmbedThumbnailChange: (Boolean) -> Unit = {},
    val onEmbedSubtitlesChange: (Boolean) -> Unit = {},
    val onEmbedMetadataChange: (Boolean) -> Unit = {},
    val onUpdateEngine: () -> Unit = {},
    val onDismissEngineUpdate: () -> Unit = {},
    val onClearCache: () -> Unit = {},
    val onRefreshCache: () -> Unit = {},
    val onExportLog: () -> Unit = {},
    val onDiagnosticsChange: (Boolean) -> Unit = {},
    val onSendTestEvent: () -> Unit = {}
)
