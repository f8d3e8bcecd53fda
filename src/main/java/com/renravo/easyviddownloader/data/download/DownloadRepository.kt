package com.renravo.easyviddownloader.data.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.renravo.easyviddownloader.data.db.DownloadDao
import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.db.DownloadStatus
import com.renravo.easyviddownloader.data.db.Provider
import com.renravo.easyviddownloader.data.diagnostics.Telemetry
import com.renravo.easyviddownloader.data.diagnostics.TelemetryCategory
import com.renravo.easyviddownloader.data.diagnostics.TelemetryCode
import com.renravo.easyviddownloader.data.diagnostics.TelemetryError
import com.renravo.easyviddownloader.data.engine.MediaInfo
import com.renravo.easyviddownloader.data.settings.AppSettings
import com.renravo.easyviddownloader.data.settings.SettingsRepository
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the download lifecycle around the yt-dlp wrapper: claims queued records, runs yt-dlp into
 * an isolated cache directory, publishes the finished file via MediaStore, and reports live
 * progress. Downloads are processed by a bounded worker pool sized from
 * [com.renravo.easyviddownloader.data.settings.AppSettings.maxConcurrent]; claims are
 * serialised through a mutex so two workers can never take the same record.
 */
class DownloadRepository(
    context: Context,
    private val dao: DownloadDao,
    private val settingsRepository: SettingsRepository,
    private val telemetry: Telemetry,
) {
    private val appContext = context.applicationContext
    private val publisher = MediaStorePublisher(appContext)

    private val _active = MutableStateFlow<List<ActiveDownload>>(emptyList())
    val active: StateFlow<List<ActiveDownload>> = _active.asStateFlow()

    val queue: Flow<List<DownloadRecord>> = dao.observeActive()
    val history: Flow<List<DownloadRecord>> = dao.observeAll()

    /** Plain-English outcome of the most recent download. */
    private val _lastOutcome = MutableStateFlow<String?>(null)
    val lastOutcome: StateFlow<String?> = _lastOutcome.asStateFlow()

    private val draining = AtomicBoolean(false)
    private val takeLock = Mutex()

    /** yt-dlp process id per in-flight record, for cancellation. */
    private val processIds = ConcurrentHashMap<Long, String>()

    /** Records the user cancelled, so the failure path reports CANCELLED not a reason. */
    private val cancelled = ConcurrentHashMap.newKeySet<Long>()

    fun isBusy(): Boolean = draining.get() || _active.value.isNotEmpty()

    /** Marks downloads orphaned by an app restart as failed rather than leaving them spinning. */
    suspend fun recoverInterrupted() {
        dao.failInterrupted()
    }

    suspend fun enqueue(
        url: String,
        title: String?,
        provider: Provider,
        formatSelector: String?,
        formatLabel: String?,
        thumbnailUrl: String? = null,
    ): Long =
        dao.insert(
            DownloadRecord(
                url = url,
                title = title,
                provider = provider,
                status = DownloadStatus.QUEUED,
                thumbnailUrl = thumbnailUrl,
                formatSelector = formatSelector,
                formatLabel = formatLabel,
            ),
        )

    suspend fun queuedCount(): Int = dao.queuedCount()

    /**
     * Runs the queue until it empties, using a bounded worker pool. A second call while already
     * draining is a no-op: the running drain picks up newly queued work.
     */
    suspend fun drain() {
        if (!draining.compareAndSet(false, true)) {
            Log.i(TAG, "drain already in progress")
            return
        }
        try {
            // Stored values outside 1 to 5 are clamped. For example, 0 gives one worker and 8
            // gives five.
            val workerCount = settingsRepository.settings.first().maxConcurrent.coerceIn(1, 5)
            Log.i(TAG, "draining with $workerCount worker(s)")
            coroutineScope {
                val workers = List(workerCount) {
                    launch {
                        while (true) {
                            val record = takeNext()
                            if (record != null) {
                                // Re-read settings per download so a slider change applies now.
                                val settings = settingsRepository.settings.first()
                                runOne(record, settings)
                            } else if (_active.value.isEmpty()) {
                                // Queue is empty and no worker holds an item: nothing coming.
                                return@launch
                            } else {
                                // Another worker still has an item in hand; keep this worker
                                // polling until the queue and the active list are both empty.
                                delay(IDLE_POLL_MS)
                            }
                        }
                    }
                }
                workers.joinAll()
            }
        } finally {
            // Runs even if a worker throws or the drain is cancelled, so a later drain() can start
            // and no stale progress rows remain.
            _active.value = emptyList()
            draining.set(false)
        }
    }

    /** Claims the next queued record, atomically marking it RUNNING so no two workers race it. */
    private suspend fun takeNext(): DownloadRecord? = takeLock.withLock {
        // Reading the next record and marking it RUNNING happen under one lock. Without it, two
        // workers could both read the same QUEUED row before either updates it.
        val next = dao.nextQueued() ?: return@withLock null
        val running = next.copy(status = DownloadStatus.RUNNING)
        dao.update(running)
        running
    }

    private suspend fun runOne(record: DownloadRecord, settings: AppSettings) {
        var current = record
        // One id serves as both the yt-dlp process id and the work directory name, so concurrent
        // downloads never share an output folder.
        val processId = UUID.randomUUID().toString()
        processIds[current.id] = processId
        // Clears a flag left over from an earlier cancelled run of the same record, so this run is
        // not reported as cancelled.
        cancelled.remove(current.id)
        val startedAt = System.currentTimeMillis()
        telemetry.downloadStarted(current.provider)
        // A blank or missing title falls back to the URL, so the card always has text to show.
        val displayName = current.title?.takeIf { it.isNotBlank() } ?: current.url
        setActive(ActiveDownload(current.id, displayName, current.url, 0f, 0L, "", DownloadPhase.PREPARING))

        // Wi-Fi-only guard. Checked per download at start (not mid-flight).
        if (settings.wifiOnly && isMetered()) {
            current = current.copy(
                status = DownloadStatus.FAILED,
                errorMessage = "Wi-Fi only is on and this connection is mobile data.",
                finishedAt = System.currentTimeMillis(),
            )
            dao.update(current)
            _lastOutcome.value = current.errorMessage
            processIds.remove(current.id)
            clearActive(current.id)
            return
        }
        withContext(Dispatchers.IO) {
            val workDir = File(appContext.cacheDir, "downloads/$processId")
            try {
                workDir.mkdirs()
                Log.i(TAG, "download start: ${current.url}")
                val request = YoutubeDLRequest(current.url).apply {
                    // Output template from settings, in an isolated cache dir.
                    addOption("-o", File(workDir, settings.filenameTemplate).absolutePath)
                    addOption("-f", current.formatSelector ?: MediaInfo.BEST_MP4)
                    addOption("--merge-output-format", "mp4")
                    addOption("--restrict-filenames")
                    addOption("--no-playlist")
                    // Progress is printed one update per line, so the callback receives each
                    // update as its own line.
                    addOption("--newline")
                    addOption("--no-update")
                    addOption("--trim-filenames", "120")

                    if (settings.embedThumbnail) addOption("--embed-thumbnail")
                    if (settings.embedMetadata) addOption("--embed-metadata")
                    if (settings.embedSubtitles) {
                        addOption("--embed-subs")
                        addOption("--sub-langs", "en.*")
                    }
                }

                val response = YoutubeDL.getInstance().execute(request, processId) { progress, etaSeconds, line ->
                    setActive(
                        ActiveDownload(
                            recordId = current.id,
                            title = displayName,
                            url = current.url,
                            percent = if (progress >= 0f) progress.coerceIn(0f, 100f) else 0f,
                            etaSeconds = if (etaSeconds > 0) etaSeconds else 0L,
                            line = line.trim(),
                            phase = if (progress >= 0f) DownloadPhase.DOWNLOADING else DownloadPhase.PREPARING,
                        ),
                    )
                }

                // Checked before looking at files, because a destroyed process can leave partial
                // output in workDir that would otherwise be published as a finished download.
                if (current.id in cancelled) {
                    current = current.copy(status = DownloadStatus.CANCELLED)
                    dao.update(current)
                    _lastOutcome.value = "Download cancelled"
                    Log.i(TAG, "download cancelled by user")
                    return@withContext
                }

                Log.i(TAG, "yt-dlp exit=${response.exitCode} in ${response.elapsedTime} ms")
                if (response.err.isNotBlank()) Log.w(TAG, "yt-dlp stderr: ${response.err.trim()}")

                // Merged outputs are the largest file present; ignore sidecars like .part leftovers.
                val output = workDir.listFiles()
                    ?.filter { it.isFile && it.length() > 0 }
                    ?.maxByOrNull { it.length() }
                    ?: run {
                        current = current.copy(
                            status = DownloadStatus.FAILED,
                            errorMessage = "yt-dlp exited ${response.exitCode} but produced no file.",
                            finishedAt = System.currentTimeMillis(),
                        )
                        dao.update(current)
                        _lastOutcome.value = current.errorMessage
                        telemetry.downloadFailed(
                            current.provider,
                            TelemetryError(
                                TelemetryCategory.EXTRACTOR,
                                TelemetryCode.EXTRACTOR_FAILED,
                            ),
                        )
                        return@withContext
                    }

                // Publishing can take a beat on a large file; surface it so the UI never stalls.
                _active.value.firstOrNull { it.recordId == current.id }?.let {
                    setActive(it.copy(percent = 100f, phase = DownloadPhase.PUBLISHING))
                }

                val saved = publisher.publish(output, settings.saveTreeUri)
                current = current.copy(
                    title = current.title ?: saved.displayName,
                    status = DownloadStatus.COMPLETED,
                    progress = 100,
                    publishedUri = saved.uri,
                    sizeBytes = saved.bytes,
                    finishedAt = System.currentTimeMillis(),
                )
                dao.update(current)
                _lastOutcome.value = "Saved ${saved.displayName}"
                val durationMs = System.currentTimeMillis() - startedAt
                val selector = current.formatSelector
                // "bestaudio" counts as audio-only, but "bestvideo+bestaudio" does not. A null
                // selector also counts as not audio-only.
                val audioOnly = selector != null && selector.contains("audio", true) && !selector.contains("video", true)
                telemetry.downloadCompleted(current.provider, durationMs, audioOnly)
            } catch (t: Throwable) {
                if (current.id in cancelled) {
                    Log.i(TAG, "download cancelled by user")
                    current = current.copy(status = DownloadStatus.CANCELLED)
                } else if (t !is CancellationException) {
                    Log.e(TAG, "download FAILED", t)
                    telemetry.downloadFailed(current.provider, Telemetry.classify(t))
                    current = current.copy(
                        status = DownloadStatus.FAILED,
                        errorMessage = explain(t),
                        finishedAt = System.currentTimeMillis(),
                    )
                }
                // A cancelled drain keeps the final status set in the try block, and it is still written.
                withContext(NonCancellable) { dao.update(current) }
                // Cancelled records carry no error message, so the fallback text applies to them.
                _lastOutcome.value = current.errorMessage ?: "Download cancelled"
            } finally {
                // Runs on every path, including the early returns above, so the work directory
                // never outlives the download and the record never stays in the active list.
                processIds.remove(current.id)
                clearActive(current.id)
                workDir.deleteRecursively()
            }
        }
    }

    /**
     * Read-modify-write on _active runs from several workers and from yt-dlp progress callbacks at
     * once. Without the lock, two updates could read the same list and one entry would be lost.
     */
    @Synchronized
    private fun setActive(item: ActiveDownload) {
        _active.value = _active.value.filterNot { it.recordId == item.recordId } + item
    }

    @Synchronized
    private fun clearActive(recordId: Long) {
        _active.value = _active.value.filterNot { it.recordId == recordId }
    }

    /** Cancels every in-flight download. */
    fun cancelAll() {
        // Takes a snapshot, because finishing downloads remove their keys while this loop runs.
        for (recordId in processIds.keys.toList()) cancel(recordId)
    }

    /** Destroys the yt-dlp process for an in-flight record, if owned by this process. */
    fun cancel(recordId: Long) {
        // Only downloads with a live process are affected. Queued records go through cancelQueued
        // instead.
        val processId = processIds[recordId] ?: return
        cancelled += recordId
        // A failed destroy is logged as false. The record stays flagged, so it still ends as
        // CANCELLED when the process does stop.
        val destroyed = runCatching { YoutubeDL.getInstance().destroyProcessById(processId) }.getOrDefault(false)
        Log.i(TAG, "cancel requested for record $recordId, destroyed=$destroyed")
    }

    suspend fun cancelQueued(record: DownloadRecord) {
        // Records in any other status are left untouched, so a running or finished download cannot
        // be marked cancelled here.
        if (record.status == DownloadStatus.QUEUED) {
            dao.update(record.copy(status = DownloadStatus.CANCELLED))
        }
    }

    suspend fun remove(record: DownloadRecord) {
        dao.delete(record)
    }

    suspend fun clearCompleted() {
        dao.clearCompleted()
    }

    /** Bytes currently held in the cache `downloads/` root. */
    fun cacheBytes(): Long = File(appContext.cacheDir, "downloads")
        .walkBottomUp()
        .filter { it.isFile }
        .sumOf { it.length() }

    /** Deletes the cache `downloads/` root with every work directory in it. */
    fun clearCache(): Boolean = File(appContext.cacheDir, "downloads").deleteRecursively()

    /** True when the active network does not advertise NET_CAPABILITY_NOT_METERED. */
    private fun isMetered(): Boolean {
        // With no connectivity manager or no active network, the connection counts as unmetered,
        // so the Wi-Fi-only guard does not fail the download.
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /** Translates a yt-dlp exception into one plain-English sentence for the card and toast. */
    private fun explain(t: Throwable): String {
        val message = t.message.orEmpty().trim()
        return when {
            message.contains("Unsupported URL", ignoreCase = true) -> "That link is not something yt-dlp recognises."
            message.contains("login", ignoreCase = true) || message.contains("cookies", ignoreCase = true) ->
                "This post needs a login. Cookie import lands in a later phase."
            message.contains("Unable to download", ignoreCase = true) -> "Could not fetch that link. It may not be a video, or the site may be down."
            message.contains("No video", ignoreCase = true) || message.contains("Unable to extract", ignoreCase = true) -> "No video found at that link."
            message.contains("Requested format is not available", ignoreCase = true) -> "That quality is not available for this video. Try another."
            message.contains("File name too long", ignoreCase = true) -> "This post's title is too long for a filename. Shorten the filename template in Settings."
            message.isEmpty() -> t::class.java.simpleName
            else -> message.lineSequence().first { it.isNotBlank() }
        }
    }

    companion object {
        const val TAG = "EasyVidDownload"

        /** Poll interval for an idle worker waiting on items held by busy workers. */
        private const val IDLE_POLL_MS = 250L
    }
}
