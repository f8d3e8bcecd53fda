/*
 * Holds all UI state for the app. Settings, queue and history become StateFlows that stay
 * collected for 5 seconds after the last collector leaves. Link text, format sheet, cache size and
 * test-event status live in private MutableStateFlows exposed read-only. A link arrives typed,
 * shared or from the clipboard and passes through setUrl into LinkUiState, then goes either
 * straight to enqueue or through the format sheet, which fetches media info before enqueuing the
 * chosen format. Every enqueue stores a record, starts DownloadService and resets the link field,
 * while file hand-off and log export leave through Intents started from the application context.
 */
package com.renravo.easyviddownloader.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.db.DownloadStatus
import com.renravo.easyviddownloader.data.db.Provider
import com.renravo.easyviddownloader.data.diagnostics.Diagnostics
import com.renravo.easyviddownloader.data.diagnostics.Telemetry
import com.renravo.easyviddownloader.data.download.ActiveDownload
import com.renravo.easyviddownloader.data.download.DownloadRepository
import com.renravo.easyviddownloader.data.engine.EngineRepository
import com.renravo.easyviddownloader.data.engine.EngineState
import com.renravo.easyviddownloader.data.engine.EngineUpdateState
import com.renravo.easyviddownloader.data.engine.MediaFormat
import com.renravo.easyviddownloader.data.engine.MediaInfo
import com.renravo.easyviddownloader.data.provider.Providers
import com.renravo.easyviddownloader.data.settings.AppSettings
import com.renravo.easyviddownloader.data.settings.FormatPreference
import com.renravo.easyviddownloader.data.settings.SettingsRepository
import com.renravo.easyviddownloader.data.settings.ThemeMode
import com.renravo.easyviddownloader.service.DownloadService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * One ViewModel for the whole app.
 *
 * It observes the repositories and forwards user intents. It is built with an explicit factory
 * rather than a no-arg constructor so the dependencies are passed in.
 */
class AppViewModel(
    internal val settingsRepository: SettingsRepository,
    private val engineRepository: EngineRepository,
    private val downloadRepository: DownloadRepository,
    private val diagnostics: Diagnostics,
    internal val telemetry: Telemetry,
    internal val appContext: Context,
) : ViewModel() {

    /**
     * Until the repository emits, readers see a default AppSettings(). Upstream collection
     * outlives the last subscriber by 5 s, so a configuration change doesn't restart it.
     */
    val settings: StateFlow<AppSettings> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppSettings())

    /**
     * Passed straight through from the engine repository without stateIn, so its lifetime is the
     * repository's, not this ViewModel's.
     */
    val engineState: StateFlow<EngineState> = engineRepository.engineState

    /** Live progress for the running job(s). */
    val active: StateFlow<List<ActiveDownload>> = downloadRepository.active

    /** State of the engine update. */
    val engineUpdate: StateFlow<EngineUpdateState> = engineRepository.updateState

    /**
     * Stays at 0 until refreshCacheSize or clearCache has run on the IO dispatcher.
     */
    private val _cacheBytes = MutableStateFlow(0L)
    /** Size of the download cache. */
    val cacheBytes: StateFlow<Long> = _cacheBytes.asStateFlow()

    /**
     * Null means no test has run yet; sendTestEvent sets a progress message first and then the
     * result text.
     */
    private val _telemetryTest = MutableStateFlow<String?>(null)
    /** What the "Send a test event" control reports back. */
    val telemetryTest: StateFlow<String?> = _telemetryTest.asStateFlow()

    /**
     * Empty until the repository's first emission.
     */
    val queue: StateFlow<List<DownloadRecord>> =
        downloadRepository.queue.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * lastFinished collects downloadRepository.history on its own rather than reading this
     * StateFlow.
     */
    val history: StateFlow<List<DownloadRecord>> =
        downloadRepository.history.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Most recently finished download. */
    val lastFinished: StateFlow<DownloadRecord?> =
        LastFinishedFlow(downloadRepository.history)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Holds the link field, the provider info detected for it and any pending clipboard
     * suggestion; enqueue replaces it with a fresh LinkUiState.
     */
    private val _link = MutableStateFlow(LinkUiState())
    val link: StateFlow<LinkUiState> = _link.asStateFlow()

    /**
     * Moves Hidden to Loading(url) to Ready(info) or Failed(message) through openFormatSheet;
     * enqueueFormat and dismissFormatSheet return it to Hidden.
     */
    private val _sheet = MutableStateFlow<FormatSheetState>(FormatSheetState.Hidden)
    val sheet: StateFlow<FormatSheetState> = _sheet.asStateFlow()

    // ---------- Link entry ----------

    fun setUrl(value: String) {
        // Provider info is looked up only when the text passes looksLikeUrl, so half-typed text
        // sets info to null instead of keeping an older provider.
        val info = if (Providers.looksLikeUrl(value)) Providers.info(value) else null
        _link.value = _link.value.copy(url = value, provider = info)
    }

    /** Takes text shared into the app, keeping only the link when one is found. */
    fun acceptSharedText(text: String) {
        // When no link is found, the whole trimmed text becomes the URL. The suggestion is cleared
        // after setUrl so a shared link isn't followed by a clipboard prompt.
        setUrl(Providers.extractUrl(text) ?: text.trim())
        _link.value = _link.value.copy(clipboardSuggestion = null)
    }

    fun pasteFromClipboard() {
        // Nothing changes when the clipboard holds no recognisable link.
        val url = readClipboardUrl()
        if (url != null) setUrl(url)
    }

    /** Offers the clipboard link unless it is already the current link. */
    fun refreshClipboardSuggestion() {
        // The comparison is made against the untrimmed field value.
        val url = readClipboardUrl()
        _link.value = _link.value.copy(
            clipboardSuggestion = if (url != null && url != _link.value.url) url else null,
        )
    }

    fun acceptClipboardSuggestion() {
        val suggestion = _link.value.clipboardSuggestion
        if (suggestion != null) setUrl(suggestion)
        // Runs even when there was no suggestion, so this call always leaves clipboardSuggestion
        // null.
        dismissClipboardSuggestion()
    }

    fun dismissClipboardSuggestion() {
        _link.value = _link.value.copy(clipboardSuggestion = null)
    }

    private fun readClipboardUrl(): String? {
        // Returns null when the clipboard service is unavailable.
        val clipboard = appContext.getSystemService(ClipboardManager::class.java) ?: return null
        // Only the first clip item is read, and an empty clip yields null.
        val item = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
        // coerceToText turns non-text items such as URIs into text so extractUrl can scan them.
        val text = item?.coerceToText(appContext)?.toString()
        // Missing text is handed to extractUrl as an empty string; its result is returned
        // unchanged.
        return Providers.extractUrl(text ?: "")
    }

    /** Show the format chooser for the current link. */
    fun openFormatSheet() {
        // The URL is trimmed before use, so a whitespace-only field does nothing.
        val url = _link.value.url.trim()
        if (url.isEmpty()) return
        // Loading is set before the coroutine starts, so the sheet appears while the fetch is
        // still running.
        _sheet.value = FormatSheetState.Loading(url)
        viewModelScope.launch {
            // fetchInfo returns a Result. A failure without a message falls back to the
            // exception's simple class name.
            engineRepository.fetchInfo(url)
                .onSuccess { info -> _sheet.value = FormatSheetState.Ready(info) }
                .onFailure { error ->
                    _sheet.value = FormatSheetState.Failed(error.message ?: error.javaClass.simpleName)
                }
        }
    }

    fun dismissFormatSheet() {
        _sheet.value = FormatSheetState.Hidden
    }

    /** Enqueue from the format chooser. */
    fun enqueueFormat(format: MediaFormat) {
        // Ignored unless the sheet is Ready, for example a tap that arrives while Loading or after
        // dismissal.
        val ready = _sheet.value as? FormatSheetState.Ready ?: return
        val info = ready.info
        // Uses info.url from the fetched result rather than the link field, so the queued URL
        // matches the info that was shown.
        enqueue(info.url, info.title, format.selector, format.label, info.thumbnailUrl)
        // Runs right after enqueue launches, without waiting for the record to be stored.
        dismissFormatSheet()
    }

    /** Enqueue with the user's default-format rule, skipping the chooser when it says to. */
    fun enqueueDefault() {
        val url = _link.value.url.trim()
        if (url.isEmpty()) return
        // YouTube links skip the chooser and download best MP4 directly.
        if (Providers.detect(url) == Provider.YOUTUBE) {
            // Title and selector are null here, the same as in the BEST_MP4 branch below.
            enqueue(url = url, title = null, selector = null, label = "Best MP4", thumbnailUrl = null)
            return
        }
        // Reads settings.value directly, so before the first emission the default AppSettings
        // decides.
        when (settings.value.defaultFormat) {
            FormatPreference.ASK -> openFormatSheet()
            FormatPreference.BEST_MP4 -> enqueue(url, null, null, "Best MP4", null)
            // Only this branch passes an explicit selector: separate best video and audio streams,
            // falling back to the best single file.
            FormatPreference.BEST_ANY -> enqueue(url, null, MediaInfo.BEST_ANY, "Best quality", null)
        }
    }

    /**
     * Returns the launched Job. Steps run in order, so the service starts only after the record is
     * stored, and the link field clears only after both.
     */
    private fun enqueue(
        url: String,
        title: String?,
        selector: String?,
        label: String?,
        thumbnailUrl: String?,
    ) = viewModelScope.launch {
        // The provider is recomputed from the URL at enqueue time, not taken from
        // LinkUiState.info.
        val provider = Providers.detect(url)
        downloadRepository.enqueue(url, title, provider, selector, label, thumbnailUrl)
        DownloadService.start(appContext)
        _link.value = LinkUiState()
    }

    /** Ensures the service is running whenever there is queued work. */
    fun resumePendingQueue() = viewModelScope.launch {
        // queuedCount suspends, so the check runs inside the coroutine; with nothing queued the
        // service is not started.
        if (downloadRepository.queuedCount() > 0) DownloadService.start(appContext)
    }

    // ---------- Queue management ----------

    fun cancelActive(recordId: Long) {
        // Called directly without a coroutine, unlike cancelQueued, which handles records that
        // aren't running.
        downloadRepository.cancel(recordId)
    }

    /**
     * A null uri is forwarded as is.
     */
    fun setSaveTree(uri: Uri?) = viewModelScope.launch {
        applySaveTree(uri)
    }

    /**
     * Each setter launches a coroutine that persists one field, and the UI sees the change only
     * when settings emits it back.
     */
    fun setDefaultFormat(value: FormatPreference) = viewModelScope.launch {
        settingsRepository.setDefaultFormat(value)
    }

    fun setFilenameTemplate(value: String) = viewModelScope.launch {
        settingsRepository.setFilenameTemplate(value)
    }

    fun setMaxConcurrent(value: Int) = viewModelScope.launch {
        settingsRepository.setMaxConcurrent(value)
    }

    fun setWifiOnly(enabled: Boolean) = viewModelScope.launch {
        settingsRepository.setWifiOnly(enabled)
    }
    fun setEmbedThumbnail(enabled: Boolean) = viewModelScope.launch {
        settingsRepository.setEmbedThumbnail(enabled)
    }

    fun setEmbedSubtitles(enabled: Boolean) = viewModelScope.launch {
        settingsRepository.setEmbedSubtitles(enabled)
    }

    fun setEmbedMetadata(enabled: Boolean) = viewModelScope.launch {
        settingsRepository.setEmbedMetadata(enabled)
    }

    /** Update the download engine. */
    fun updateEngine() {
        // Updating replaces files a running download uses, so refuse while anything is busy.
        if (downloadRepository.isBusy()) {
            // The refusal is reported through the engine's update state, so the UI shows it where
            // update progress appears, and nothing is launched.
            engineRepository.reportUpdateBlocked(
                "Finish or cancel the downloads first - updating replaces files the engine is using.",
            )
            return
        }
        // Busy state is checked once, before the update coroutine starts.
        viewModelScope.launch { engineRepository.updateEngine() }
    }

    fun dismissEngineUpdate() {
        // Clears the update state, including the blocked message set above.
        engineRepository.clearUpdateState()
    }

    fun setDiagnosticsEnabled(enabled: Boolean) = viewModelScope.launch {
        settingsRepository.setDiagnosticsEnabled(enabled)
    }

    fun sendTestEvent() = viewModelScope.launch {
        _telemetryTest.value = "Sending..."
        // The network call runs on Dispatchers.IO, while the status changes before and after it
        // stay in viewModelScope's default context.
        val ok = withContext(Dispatchers.IO) { sendTestEventOk() }
        _telemetryTest.value =
            if (ok) "Accepted by the server." else "Rejected or unreachable - see Logcat, tag EasyVidTelemetry."
    }

    /**
     * Package the settings snapshot with the engine version and share it from a FileProvider URI
     * through the system chooser.
     */
    fun exportErrorLog() = viewModelScope.launch(Dispatchers.IO) {
        // Read once so every line of the report describes the same settings value.
        val s = settings.value
        val body = buildString {
            append("save location  ${s.saveLocationDisplay}").append('\n')
            append("default format ${s.defaultFormat}").append('\n')
            append("filename       ${s.filenameTemplate}").append('\n')
            append("concurrent     ${s.maxConcurrent}").append('\n')
            append("wifi only      ${s.wifiOnly}").append('\n')
            append("embed thumb/subs/meta ${s.embedThumbnail}/${s.embedSubtitles}/${s.embedMetadata}").append('\n')
            append("theme          ${s.themeMode} dynamic=${s.dynamicColor} amoled=${s.amoledDark}").append('\n')
        }
        // The version is null unless the engine is Ready.
        val engine = (engineState.value as? EngineState.Ready)?.version
        // A thrown error or a null result from writeReport ends the export silently.
        val report = runCatching { diagnostics.writeReport(engine, body) }.getOrNull() ?: return@launch

        val uri = runCatching {
            // The authority must match a FileProvider declared for the app; otherwise
            // getUriForFile throws and the export stops.
            FileProvider.getUriForFile(appContext, Diagnostics.FILE_PROVIDER_AUTHORITY, report)
        }.getOrNull() ?: return@launch

        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "EasyVidDownloader error log")
            // Grants the receiving app read access to the content URI, without which it cannot
            // open the report.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK is needed because the activity is started from the application context rather
        // than an Activity.
        val chooser = Intent.createChooser(send, "Send error log").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failure to start, such as no app to receive it, is swallowed.
        runCatching { appContext.startActivity(chooser) }
    }

    fun refreshCacheSize() = viewModelScope.launch(Dispatchers.IO) {
        // Recomputed on IO; the UI sees the new size when this coroutine finishes.
        _cacheBytes.value = downloadRepository.cacheBytes()
    }

    /**
     * Delete one-off downloads left on disk.
     *
     * Refuses while anything is running.
     */
    fun clearCache() = viewModelScope.launch(Dispatchers.IO) {
        // When busy, nothing is deleted, but the size is still refreshed so the shown value stays
        // current.
        if (!downloadRepository.isBusy()) downloadRepository.clearCache()
        _cacheBytes.value = downloadRepository.cacheBytes()
    }

    fun cancelQueued(record: DownloadRecord) =
        viewModelScope.launch { downloadRepository.cancelQueued(record) }

    fun removeRecord(record: DownloadRecord) =
        viewModelScope.launch { downloadRepository.remove(record) }

    fun clearCompleted() = viewModelScope.launch { downloadRepository.clearCompleted() }

    /** Re-enqueue a previous entry with its original options. */
    fun retry(record: DownloadRecord) = viewModelScope.launch {
        // Copies the stored URL, provider and format fields into a new queue entry; the original
        // record isn't touched here.
        downloadRepository.enqueue(
            url = record.url,
            title = record.title,
            provider = record.provider,
            formatSelector = record.formatSelector,
            formatLabel = record.formatLabel,
            thumbnailUrl = record.thumbnailUrl,
        )
        // Unlike enqueue, the link field is left alone.
        DownloadService.start(appContext)
    }

    // ---------- Saved-file hand-off ----------

    fun openFile(record: DownloadRecord) {
        // Does nothing for records that aren't completed or have no path.
        val uri = playableUri(record) ?: return
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/*")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { appContext.startActivity(intent) }
    }

    fun shareFile(record: DownloadRecord) {
        val uri = playableUri(record) ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "video/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, "Share video").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { appContext.startActivity(chooser) }
    }

    private fun playableUri(record: DownloadRecord): Uri? {
        // publishedUri is used only when the status is COMPLETED, and it is parsed as a URI string
        // rather than wrapped as a file.
        val path = record.publishedUri?.takeIf { record.status == DownloadStatus.COMPLETED } ?: return null
        return Uri.parse(path)
    }
    // ---------- Appearance ----------

    fun setThemeMode(mode: ThemeMode) = viewModelScope.launch {
        // Like the other setters, this persists one field, and the theme reaches the UI through
        // settings.
        settingsRepository.setThemeMode(mode)
    }

    fun setDynamicColor(enabled: Boolean) = viewModelScope.launch {
        settingsRepository.setDynamicColor(enabled)
    }

    fun setAmoledDark(enabled: Boolean) = viewModelScope.launch {
        settingsRepository.setAmoledDark(enabled)
    }


    companion object {
        /**
         * ViewModelProvider calls create only when its store holds no instance, so one
         * AppViewModel survives configuration changes.
         */
        fun factory(
            settingsRepository: SettingsRepository,
            engineRepository: EngineRepository,
            downloadRepository: DownloadRepository,
            diagnostics: Diagnostics,
            telemetry: Telemetry,
            appContext: Context,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // create always builds AppViewModel whatever modelClass asks for, so the cast holds
            // only when AppViewModel is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AppViewModel(
                settingsRepository, engineRepository, downloadRepository,
                diagnostics, telemetry, appContext,
            ) as T
        }
    }
}
