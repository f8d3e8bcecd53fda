package com.renravo.easyviddownloader

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.renravo.easyviddownloader.ui.AppViewModel
import com.renravo.easyviddownloader.ui.navigation.AppActions
import com.renravo.easyviddownloader.ui.settings.SettingsActions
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
            settings = c.settingsRepository,
            engines = c.engineRepository,
            downloads = c.downloadRepository,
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
                onAcceptClipboard = appViewModel::acceptClipboardSuggestion,
                onDismissClipboard = appViewModel::dismissClipboardSuggestion,
                onEnqueueDefault = appViewModel::enqueueDefault,
                onOpenFormats = appViewModel::openFormatSheet,
                onPickFormat = appViewModel::enqueueFormat,
                onCloseSheet = appViewModel::dismissFormatSheet,
                onCancelActive = appViewModel::cancelActive,
                onCancelQueued = { appViewModel.cancelQueued(it) },
                onOpen = appViewModel::openFile,
                onShare = appViewModel::shareFile,
                onRetry = { appViewModel.retry(it) },
                onRemoveRecord = { appViewModel.removeRecord(it) },
                onClearHistory = appViewModel::clearCompleted,
            )
            val settingsActions = SettingsActions(
                onThemeModeChange = appViewModel::setThemeMode,
                onDynamicColorChange = appViewModel::setDynamicColor,
                onAmoledDarkChange = appViewModel::setAmoledDark,
                onClearSaveTree = { appViewModel.setSaveTree(null) },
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
                onRefreshCacheSize = appViewModel::refreshCacheSize,
                onExportErrorLog = appViewModel::exportErrorLog,
                onDiagnosticsEnabledChange = appViewModel::setDiagnosticsEnabled,
                onSendTestEvent = appViewModel::sendTestEvent,
            )

            EasyVidApp(
                settings = settings,
                link = link,
                engineState = engineState,
                activeDownload = active,
                lastFinished = lastFinished,
                queue = queue,
                history = history,
                sheet = sheet,
                engineUpdate = engineUpdate,
                cacheBytes = cacheBytes,
                telemetryTest = telemetryTest,
                actions = appActions,
                settingsActions = settingsActions,
                onPickFolder = { uri -> appViewModel.setSaveTree(uri) },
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
