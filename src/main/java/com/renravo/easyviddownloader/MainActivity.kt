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
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.content.ContextCompat
import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.download.ActiveDownload
import com.renravo.easyviddownloader.data.engine.EngineState
import com.renravo.easyviddownloader.data.engine.EngineUpdateState
import com.renravo.easyviddownloader.data.settings.AppSettings
import com.renravo.easyviddownloader.ui.AppViewModel
import com.renravo.easyviddownloader.ui.FormatSheetState
import com.renravo.easyviddownloader.ui.LinkUiState
import com.renravo.easyviddownloader.ui.navigation.AppActions
import com.renravo.easyviddownloader.ui.navigation.AppNavHost
import com.renravo.easyviddownloader.ui.settings.SettingsActions
import com.renravo.easyviddownloader.ui.theme.EasyVidTheme
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Handles system-share intents and refreshes the clipboard suggestion
 * on return to the foreground.
 */
class MainActivity : ComponentActivity() {

    /**
     * The factory reads the application container only when appViewModel is first accessed, which
     * happens inside setContent after onCreate has started.
     */
    private val appViewModel: AppViewModel by viewModels {
        val c = (application as EasyVidApplication).container
        AppViewModel.factory(
            settingsRepository = c.settingsRepository,
            engineRepository = c.engineRepository,
            downloadRepository = c.downloadRepository,
            diagnostics = c.diagnostics,
            telemetry = c.telemetry,
            appContext = c.appContext,
        )
    }

    // Most recently shared text; consumed by the observer inside setContent.
    private val sharedText = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This is set before setContent so the first composition already sees text shared at
        // launch.
        sharedText.value = sharedTextFrom(intent)

        setContent {
            val settings by appViewModel.settings.collectAsState()
            val link by appViewModel.link.collectAsState()
            val engineState by appViewModel.engineState.collectAsState()
            val active by appViewModel.active.collectAsState()
            val lastFinished by appViewModel.lastFinished.collectAsState()
            val queue by appViewModel.queue.collectAsState()
            val history by appViewModel.history.collectAsState()
            val sheet by appViewModel.sheet.collectAsState()
            val engineUpdate by appViewModel.engineUpdate.collectAsState()
            val cacheBytes by appViewModel.cacheBytes.collectAsState()
            val telemetryTest by appViewModel.telemetryTest.collectAsState()
            val shared by sharedText.collectAsState()

            RequestNotificationPermissionOnce()

            // Consume shared text once, whether it arrived via onCreate or onNewIntent.
            LaunchedEffect(shared) {
                // Clearing the flow after handing the text over stops a recomposition from
                // accepting it twice, and lets a later share of identical text change the key from
                // null again so this effect reruns.
                shared?.let {
                    appViewModel.acceptSharedText(it)
                    sharedText.value = null
                }
            }

            val appActions = AppActions(
                onUrlChange = appViewModel::setUrl,
                onPaste = appViewModel::pasteFromClipboard,
                onAcceptSuggestion = appViewModel::acceptClipboardSuggestion,
                onDismissSuggestion = appViewModel::dismissClipboardSuggestion,
                onDownloadBest = appViewModel::enqueueDefault,
                onChooseQuality = appViewModel::openFormatSheet,
                onPickFormat = appViewModel::enqueueFormat,
                onDismissSheet = appViewModel::dismissFormatSheet,
                onCancelActive = appViewModel::cancelActive,
                onCancelQueued = { appViewModel.cancelQueued(it) },
                onOpenFile = appViewModel::openFile,
                onShareFile = appViewModel::shareFile,
                onRetry = { appViewModel.retry(it) },
                onDeleteRecord = { appViewModel.removeRecord(it) },
                onClearCompleted = appViewModel::clearCompleted,
            )
            val settingsActions = SettingsActions(
                onThemeModeChange = appViewModel::setThemeMode,
                onDynamicColorChange = appViewModel::setDynamicColor,
                onAmoledChange = appViewModel::setAmoledDark,
                onResetFolder = { appViewModel.setSaveTree(null) },
                onDefaultFormatChange = appViewModel::setDefaultFormat,
                onFilenameTemplateChange = appViewModel::setFilenameTemplate,
                onMaxConcurrentChange = appViewModel::setMaxConcurrent,
                onWifiOnlyChange = appViewModel::setWifiOnly,
                onEmbedThumbnailChange = appViewModel::setEmbedThumbnail,
                onEmbedSubtitlesChange = appViewModel::setEmbedSubtitles,
                onEmbedMetadataChange = appViewModel::setEmbedMetadata,
                onUpdateEngine = appViewModel::updateEngine,
                onDismissEngineUpdate = appViewModel::dismissEngineUpdate,
                onClearCache = appViewModel::clearCache,
                onRefreshCache = appViewModel::refreshCacheSize,
                onExportLog = appViewModel::exportErrorLog,
                onDiagnosticsChange = appViewModel::setDiagnosticsEnabled,
                onSendTestEvent = appViewModel::sendTestEvent,
            )

            EasyVidApp(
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
                actions = appActions,
                settingsActions = settingsActions,
                onSaveTreePicked = { uri -> appViewModel.setSaveTree(uri) },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes `intent` describe the latest delivery rather than the
        // one that created this activity.
        setIntent(intent)
        // Just update the flow; the observer inside setContent consumes it.
        sharedText.value = sharedTextFrom(intent)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the foreground, including the first start right after
        // onCreate, so the suggestion and pending queue are rechecked each time.
        appViewModel.refreshClipboardSuggestion()
        appViewModel.resumePendingQueue()
    }

    private fun sharedTextFrom(intent: Intent?): String? {
        // Only an ACTION_SEND intent is read. Any other action, including a normal launcher start,
        // gives null.
        if (intent?.action != Intent.ACTION_SEND) return null
        // The type must equal "text/plain" exactly, so a type that carries parameters or any other
        // MIME type is ignored.
        if (intent.type != "text/plain") return null
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        // A missing or blank extra also gives null, so the effect in setContent has nothing to
        // consume.
        return text?.takeIf { it.isNotBlank() }
    }
}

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
