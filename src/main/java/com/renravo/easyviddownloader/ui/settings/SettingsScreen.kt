/*
 * Renders the settings screen as Compose UI built only from values passed in: the AppSettings, the
 * engine state, the engine update state, the cache byte count and the status of the last test
 * event. Every change the user makes leaves through a callback in the SettingsActions value, and
 * the screen keeps no copy of the settings apart from the text being edited in the filename field.
 * SettingsScreen wraps SettingsContent in a Scaffold with a back button and asks for a fresh cache
 * size once on first composition. It also swaps in an onPickFolder that opens the system folder
 * picker, whose chosen tree goes to onSaveTreePicked. SettingsContent builds the sections from
 * smaller row composables, and the previews at the end render those rows with fixed sample values.
 */
package com.renravo.easyviddownloader.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.renravo.easyviddownloader.data.engine.EngineState
import com.renravo.easyviddownloader.data.engine.EngineUpdateState
import com.renravo.easyviddownloader.data.engine.MediaInfo
import com.renravo.easyviddownloader.data.settings.AppSettings
import com.renravo.easyviddownloader.data.settings.FormatPreference
import com.renravo.easyviddownloader.data.settings.ThemeMode
import com.renravo.easyviddownloader.ui.theme.EasyVidTheme
import com.renravo.easyviddownloader.ui.theme.dynamicColorSupported
import com.renravo.easyviddownloader.ui.theme.primaryActionColors

/**
 * Settings
 *
 * Appearance, download defaults, the download engine, diagnostics,
 * the log export, the cache and the about row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    settings: AppSettings,
    engineState: EngineState,
    engineUpdate: EngineUpdateState,
    cacheBytes: Long,
    telemetryTest: String?,              // status of the last test event, null when there is none
    actions: SettingsActions,
    onSaveTreePicked: (Uri) -> Unit,
    onBack: () -> Unit,
) {
    // The launcher is created during composition so that it stays registered across
    // recompositions. A null uri, which is what the picker returns when the user backs out, is
    // dropped, so onSaveTreePicked only ever receives a folder the user actually chose.
    val folderPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri -> uri?.let(onSaveTreePicked) }

    // Refresh the cache size once when the screen opens.
    LaunchedEffect(Unit) { actions.onRefreshCache() }

    // The content gets a copy of actions in which only onPickFolder is replaced, so the save
    // location row opens the picker while every other callback passes through unchanged. The
    // Scaffold's padding is handed down so the list starts below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
            )
        },
    ) { paddingValues ->
        SettingsContent(
            settings = settings,
            engineState = engineState,
            engineUpdate = engineUpdate,
            cacheBytes = cacheBytes,
            telemetryTest = telemetryTest,
            actions = actions.copy(
                onPickFolder = { folderPicker.launch(null) },
            ),
            modifier = Modifier.padding(paddingValues),
        )
    }
}

/**
 * Takes no launcher, so previews can call it directly with plain SettingsActions(). Here the save
 * location row runs whatever onPickFolder the caller supplies.
 */
@Composable
fun SettingsContent(
    settings: AppSettings,
    engineState: EngineState,
    engineUpdate: EngineUpdateState,
    cacheBytes: Long,
    telemetryTest: String?,
    actions: SettingsActions,
    modifier: Modifier = Modifier,
) {
    // The sections are taller than most screens, so the column scrolls. rememberScrollState keeps
    // the scroll position across recompositions.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        SectionHeader("Appearance")
        // selectableGroup marks the radio rows as one single-choice set for accessibility
        // services. Exactly one row is selected because settings.themeMode holds a single value.
        Column(Modifier.selectableGroup()) {
            ThemeMode.entries.forEach { mode ->
                ThemeModeRow(mode, settings.themeMode == mode) { actions.onThemeModeChange(mode) }
            }
        }

        // Where dynamicColorSupported is false this switch is not shown at all.
        // settings.dynamicColor keeps whatever value it already had, but it cannot be changed from
        // this screen.
        if (dynamicColorSupported) {
            SettingsSwitchRow(
                title = "Dynamic color",
                subtitle = "Use Material You colors from your wallpaper instead of the app's own",
                checked = settings.dynamicColor,
                onCheckedChange = actions.onDynamicColorChange,
            )
        }
        SettingsSwitchRow(
            title = "AMOLED dark mode",
            subtitle = "Pure black backgrounds in dark theme",
            checked = settings.amoledDark,
            onCheckedChange = actions.onAmoledChange,
        )

        HorizontalDivider()
        SectionHeader("Downloads")

        // The whole row is clickable and calls onPickFolder. The Reset button only appears once a
        // tree URI has been saved.
        ListItem(
            headlineContent = { Text("Save location") },
            modifier = Modifier.fillMaxWidth().clickable(onClick = actions.onPickFolder),
            supportingContent = {
                Text(settings.saveLocationDisplay, maxLines = 2, overflow = TextOverflow.Ellipsis)
            },
            trailingContent = {
                if (settings.saveTreeUri != null) {
                    TextButton(onClick = actions.onResetFolder) { Text("Reset") }
                }
            },
        )

        SubLabel("Default quality")
        Column(Modifier.selectableGroup()) {
            // The when is used as an expression over an enum, so it must cover every entry. Adding
            // a FormatPreference value will not compile until that value is given a label here.
            FormatPreference.entries.forEach { pref ->
                val label = when (pref) {
                    FormatPreference.BEST_MP4 -> "Best MP4"
                    FormatPreference.BEST_ANY -> "Best quality, any format"
                    FormatPreference.ASK -> "Ask every time"
                }
                // The row click and the radio button both call the same callback, so tapping
                // either one selects this preference.
                ListItem(
                    headlineContent = { Text(label) },
                    modifier = Modifier.fillMaxWidth().clickable { actions.onDefaultFormatChange(pref) },
                    leadingContent = {
                        RadioButton(
                            selected = settings.defaultFormat == pref,
                            onClick = { actions.onDefaultFormatChange(pref) },
                        )
                    },
                )
            }
        }

        FilenameTemplateRow(settings.filenameTemplate, actions.onFilenameTemplateChange)
        ConcurrencyRow(settings.maxConcurrent, actions.onMaxConcurrentChange)

        SettingsSwitchRow(
            title = "Wi-Fi only",
            subtitle = "Refuse to download on mobile data",
            checked = settings.wifiOnly,
            onCheckedChange = actions.onWifiOnlyChange,
        )
        SettingsSwitchRow(
            title = "Embed thumbnail",
            subtitle = "Write the cover image into the file",
            checked = settings.embedThumbnail,
            onCheckedChange = actions.onEmbedThumbnailChange,
        )
        SettingsSwitchRow(
            title = "Embed subtitles",
            subtitle = "Include English subtitles when the site offers them",
            checked = settings.embedSubtitles,
            onCheckedChange = actions.onEmbedSubtitlesChange,
        )
        SettingsSwitchRow(
            title = "Embed metadata",
            subtitle = "Write title, uploader and date into the file",
            checked = settings.embedMetadata,
            onCheckedChange = actions.onEmbedMetadataChange,
        )

        HorizontalDivider()
        SectionHeader("Advanced")

        EngineRow(engineState, engineUpdate, actions.onUpdateEngine, actions.onDismissEngineUpdate)

        SettingsSwitchRow(
            title = "Send anonymous diagnostics",
            subtitle = "App version, device model, Android version, and whether downloads succeed. " +
                "Never links, titles or filenames.",
            checked = settings.diagnosticsEnabled,
            onCheckedChange = actions.onDiagnosticsChange,
        )
        // The test event row is shown only while diagnostics are on. Until a status string
        // arrives, telemetryTest is null and the row shows the default explanation instead.
        if (settings.diagnosticsEnabled) {
            ListItem(
                headlineContent = { Text("Send test event") },
                modifier = Modifier.fillMaxWidth().clickable(onClick = actions.onSendTestEvent),
                supportingContent = {
                    Text(telemetryTest ?: "Confirms the server is reachable and accepting")
                },
                trailingContent = {
                    TextButton(onClick = actions.onSendTestEvent) { Text("Send") }
                },
            )
        }

        ListItem(
            headlineContent = { Text("Export diagnostic log") },
            modifier = Modifier.fillMaxWidth().clickable(onClick = actions.onExportLog),
            supportingContent = { Text("Save a log file to attach to a problem report") },
            trailingContent = {
                TextButton(onClick = actions.onExportLog) { Text("Export") }
            },
        )

        // The size text and the enabled Clear button both depend on cacheBytes > 0. For example,
        // 48_000_000 shows the formatted size with Clear enabled, while 0 or any negative count
        // shows "Nothing to clear" with Clear disabled.
        ListItem(
            headlineContent = { Text("Download cache") },
            supportingContent = {
                Text(
                    if (cacheBytes > 0) "${MediaInfo.humanBytes(cacheBytes)} of unfinished downloads"
                    else "Nothing to clear"
                )
            },
            trailingContent = {
                TextButton(onClick = actions.onClearCache, enabled = cacheBytes > 0) {
                    Text("Clear")
                }
            },
        )

        HorizontalDivider()
        SectionHeader("About")
        AboutRow()
    }
}

/**
 * Every keystroke updates the local text and calls onChange at once, with no validation. Tapping a
 * chip writes that preset into both the field and onChange.
 */
@Composable
internal fun FilenameTemplateRow(template: String, onChange: (String) -> Unit) {
    // Keying remember on template resets the field whenever a different template arrives from
    // outside. Without this, a new value saved elsewhere would stay hidden behind stale local
    // text.
    var text by remember(template) { mutableStateOf(template) }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Filename template", style = MaterialTheme.typography.bodyLarge)
        OutlinedTextField(
            value = text,
            onValueChange = { text = it; onChange(it) },
            modifier = Modifier.fillMaxWidth(),
            supportingText = { Text("yt-dlp output template") },
            singleLine = true,
        )
        // The first two presets, shown as tap-to-apply chips.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // take(2) simply shows fewer chips if fewer presets exist. A chip counts as selected
            // by comparing against the template parameter rather than the local text, so it
            // follows the saved value. Each label drops a trailing ".%(ext)s", so a preset ending
            // in it is shown without that part.
            AppSettings.FILENAME_PRESETS.take(2).forEach { preset ->
                FilterChip(
                    selected = template == preset,
                    onClick = { text = preset; onChange(preset) },
                    label = { Text(preset.removeSuffix(".%(ext)s"), maxLines = 1) },
                )
            }
        }
    }
}

/**
 * Both the label and the slider read value from the caller. The thumb only moves if the caller
 * feeds the new count back in.
 */
@Composable
internal fun ConcurrencyRow(value: Int, onChange: (Int) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Downloads at once: $value", style = MaterialTheme.typography.bodyLarge)
        // A range of 1 to 5 with steps = 3 gives three stops between the ends, so the thumb snaps
        // to 1, 2, 3, 4 or 5 and toInt() yields whole counts. onChange fires repeatedly while the
        // thumb is being dragged, not just once on release.
        Slider(value = value.toFloat(), onValueChange = { onChange(it.toInt()) }, valueRange = 1f..5f, steps = 3)
        Text(
            "More at once is not always faster on an older phone.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Shows the engine version together with the current update status, and offers the update and
 * dismiss controls. For any EngineState other than Ready the version line reads "yt-dlp unknown".
 */
@Composable
internal fun EngineRow(
    engineState: EngineState,
    engineUpdate: EngineUpdateState,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The version is only known once the engine is Ready.
    val version = (engineState as? EngineState.Ready)?.version ?: "unknown"

    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Download engine", style = MaterialTheme.typography.bodyLarge)
        Text("yt-dlp $version", style = MaterialTheme.typography.bodySmall)

        // Idle shows nothing extra. Running shows a small spinner, Done shows its message in the
        // normal color, and Failed shows its message in the error color.
        when (engineUpdate) {
            is EngineUpdateState.Idle -> Unit
            is EngineUpdateState.Running -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("Updating...", style = MaterialTheme.typography.bodySmall)
            }
            is EngineUpdateState.Done -> Text(
                engineUpdate.message,
                style = MaterialTheme.typography.bodySmall,
            )
            is EngineUpdateState.Failed -> Text(
                engineUpdate.message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabling the button while Running stops a second update from being started before
            // the first one ends.
            Button(
                onClick = onUpdate,
                enabled = engineUpdate !is EngineUpdateState.Running,
                colors = primaryActionColors(),
            ) { Text("Update engine") }
            // Dismiss appears only when there is a finished result to clear, whether Done or
            // Failed.
            if (engineUpdate is EngineUpdateState.Done || engineUpdate is EngineUpdateState.Failed) {
                TextButton(onClick = onDismiss) { Text("Dismiss") }
            }
        }
    }
}

/**
 * The padding is applied after any modifier the caller passes in, so the caller's modifier acts on
 * the outside of the header.
 */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
    )
}

@Composable
private fun SubLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 2.dp),
    )
}

/**
 * Like the format labels, this when must cover every ThemeMode, so a new mode needs a label here
 * before it will compile.
 */
@Composable
fun ThemeModeRow(mode: ThemeMode, selected: Boolean, onSelect: () -> Unit) {
    val label = when (mode) {
        ThemeMode.LIGHT -> "Light"
        ThemeMode.DARK -> "Dark"
        ThemeMode.SYSTEM -> "Follow system"
    }
    ListItem(
        headlineContent = { Text(label) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        leadingContent = { RadioButton(selected = selected, onClick = onSelect) },
    )
}

/**
 * Tapping the row sends !checked, while the switch sends its own new value. Both go to the same
 * callback, and the switch only shows the checked value passed in, so it changes only once the
 * caller updates it.
 */
@Composable
fun SettingsSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onCheckedChange) },
    )
}

/**
 * Has no click handler, so tapping it does nothing.
 */
@Composable
fun AboutRow() {
    ListItem(
        headlineContent = { Text("Easy Vid Downloader") },
        supportingContent = { Text("Open source licences") },
    )
}

/**
 * Uses default AppSettings with a Ready engine and an idle update. A cache of 48_000_000 bytes
 * shows the formatted size with Clear enabled.
 */
@Preview
@Composable
private fun SettingsLightPreview() {
    EasyVidTheme(ThemeMode.LIGHT, false) {
        SettingsContent(
            settings = AppSettings(),
            engineState = EngineState.Ready("2025.06.30"),
            engineUpdate = EngineUpdateState.Idle,
            cacheBytes = 48_000_000L,
            telemetryTest = null,
            actions = SettingsActions(),
        )
    }
}

/**
 * A cache of 0 shows "Nothing to clear" with Clear disabled, and the Done message shows Dismiss.
 * The "Sent!" text only appears if the default AppSettings has diagnostics turned on.
 */
@Preview
@Composable
private fun SettingsDarkPreview() {
    EasyVidTheme(ThemeMode.DARK, false) {
        SettingsContent(
            settings = AppSettings(),
            engineState = EngineState.Ready("2025.06.30"),
            engineUpdate = EngineUpdateState.Done("Engine is up to date"),
            cacheBytes = 0L,
            telemetryTest = "Sent!",
            actions = SettingsActions(),
        )
    }
}

/**
 * With Running the spinner and "Updating..." are shown, the Update button is disabled and no
 * Dismiss button appears.
 */
@Preview
@Composable
private fun EngineUpdatingPreview() {
    EasyVidTheme(dynamicColor = false) {
        EngineRow(
            EngineState.Ready("2025.06.30"),
            EngineUpdateState.Running,
            {},
            {},
        )
    }
}

/**
 * Because the update is Failed, the Dismiss button is shown next to the Update button.
 */
@Preview
@Composable
private fun EngineBlockedPreview() {
    EasyVidTheme(dynamicColor = false) {
        // Shows a Failed engine, whose version prints as "unknown", beside a failed update in the
        // error color.
        EngineRow(
            EngineState.Failed("Python cannot start on this device"),
            EngineUpdateState.Failed("yt-dlp missing - take a screenshot of this and report it"),
            {},
            {},
        )
    }
}

/**
 * The template equals the first preset, so the first chip renders as selected.
 */
@Preview
@Composable
private fun FilenameTemplatePreview() {
    EasyVidTheme(dynamicColor = false) {
        FilenameTemplateRow(AppSettings.FILENAME_PRESETS.first(), {})
    }
}

/**
 * A count of 3 shows "Downloads at once: 3" with the thumb at the middle of the five stops.
 */
@Preview
@Composable
private fun ConcurrencyPreview() {
    EasyVidTheme(dynamicColor = false) {
        ConcurrencyRow(3, {})
    }
}
