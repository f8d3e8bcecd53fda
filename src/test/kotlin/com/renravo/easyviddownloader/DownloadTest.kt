/*
 * Drives downloads from the view model through DownloadService against a local MediaServer and
 * checks the resulting records, published files, notifications, logs and cache. Before each test
 * the settings are reset, the engine is started and a fresh view model is built. The shared
 * download() path enqueues a URL, waits for the service start the app requests, runs that service,
 * waits until the repository is no longer busy and returns the newest record. records() takes one
 * snapshot of the DAO's list, and several tests rely on that list putting the most recent record
 * first. Each setter call is followed by settle, so later steps see the new setting.
 */
package com.renravo.easyviddownloader

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.DocumentsContract
import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.db.DownloadStatus
import com.renravo.easyviddownloader.data.download.DownloadPhase
import com.renravo.easyviddownloader.data.settings.AppSettings
import com.renravo.easyviddownloader.data.settings.FormatPreference
import com.renravo.easyviddownloader.ui.AppViewModel
import com.renravo.easyviddownloader.ui.FormatSheetState
import java.io.File
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.DocumentsStandIn
import stubs.MediaStoreStandIn

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * A getter rather than a stored value, so each access goes through app.container again.
     */
    private val repo get() = app.container.downloadRepository
    /**
     * Bytes of the served file, compared byte for byte against whatever the app published.
     */
    private val clipBytes get() = File(mediaDir, "clip.mp4").readBytes()
    private lateinit var vm: AppViewModel

    @Before
    fun device() {
        resetSettings()
        startEngine()
        vm = viewModel()
    }

    /**
     * Takes only the first emission of the observed list, a snapshot rather than a subscription.
     */
    private fun records(): List<DownloadRecord> = await { app.container.downloadDao.observeAll().first() }

    /** Home's Download for [url], then Android's part: the service the app asked for runs until the queue is drained. */
    private fun download(url: String): DownloadRecord {
        vm.setUrl(url)
        vm.enqueueDefault()
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        // The record must already exist as QUEUED before the service runs, so enqueueing alone
        // does no download work.
        assertEquals(DownloadStatus.QUEUED, records().first().status)
        runStartedService()
        idleUntil { !repo.isBusy() }
        return records().first()
    }

    private fun settle(done: (AppSettings) -> Boolean) = idleUntil { done(vm.settings.value) }

    /**
     * Reads the text line of every notification posted, for checks such as "Saved clip.mp4".
     */
    private fun notificationTexts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test
    fun downloadIsPublishedToDownloadsWithItsSize() = MediaServer().use { server ->
        val record = download(server.url("clip.mp4"))
        assertEquals(DownloadStatus.COMPLETED, record.status)
        val uri = Uri.parse(record.publishedUri)
        // With no folder picked, the file lands under Download/EasyVidDownloader.
        assertEquals(File(MediaStoreStandIn.root, "Download/EasyVidDownloader/clip.mp4"), MediaStoreStandIn.fileOf(uri))
        assertArrayEquals(clipBytes, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        assertEquals(clipBytes.size.toLong(), record.sizeBytes)
        // A pending flag of 0 means the entry was finished and made visible, not left
        // half-written.
        assertEquals(0, MediaStoreStandIn.isPending(uri))
        assertTrue("Saved clip.mp4" in notificationTexts())
    }

    @Test
    fun defaultRulePicksTheFormatOrTheChooser() = MediaServer().use { server ->
        fun queued(url: String): DownloadRecord {
            val before = records().size
            vm.setUrl(url)
            vm.enqueueDefault()
            idleUntil { records().size > before }
            return records().first()
        }
        queued("https://youtu.be/abc").let { assertEquals("Best MP4" to null, it.formatLabel to it.formatSelector) }
        queued(server.url("a.mp4")).let { assertEquals("Best MP4" to null, it.formatLabel to it.formatSelector) }
        vm.setDefaultFormat(FormatPreference.BEST_ANY)
        settle { it.defaultFormat == FormatPreference.BEST_ANY }
        // With BEST_ANY the youtu.be link still gets "Best MP4"; only the link to the local server
        // switches to the best-quality selector.
        queued("https://youtu.be/abc").let { assertEquals("Best MP4", it.formatLabel) }
        queued(server.url("b.mp4")).let {
            assertEquals("Best quality" to "bestvideo+bestaudio/best", it.formatLabel to it.formatSelector)
        }
        vm.setDefaultFormat(FormatPreference.ASK)
        settle { it.defaultFormat == FormatPreference.ASK }
        vm.setUrl(server.url("clip.mp4"))
        vm.enqueueDefault()
        // With ASK, enqueueing opens the format sheet in its loading state for this URL instead of
        // queueing.
        assertEquals(FormatSheetState.Loading(server.url("clip.mp4")), vm.sheet.value)
        // Four records come from the four earlier queued calls, so the ASK case added none.
        assertEquals(4, records().size)
    }

    @Test
    fun pickedFolderReceivesTheDownloadAndResetRestoresTheDefault() = MediaServer().use { server ->
        val tree = DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, "primary:Movies/Clips")
        vm.setSaveTree(tree)
        settle { it.saveTreeUri == tree.toString() }
        assertEquals("Movies/Clips", vm.settings.value.saveLocationDisplay)
        val record = download(server.url("clip.mp4"))
        assertEquals(DownloadStatus.COMPLETED, record.status)
        assertArrayEquals(clipBytes, DocumentsStandIn.fileOf("primary:Movies/Clips/clip.mp4").readBytes())
        assertArrayEquals(clipBytes, app.contentResolver.openInputStream(Uri.parse(record.publishedUri))!!.use { it.readBytes() })
        // Clearing the tree brings back the default location and its display text.
        vm.setSaveTree(null)
        settle { it.saveTreeUri == null }
        assertEquals("Download/EasyVidDownloader", vm.settings.value.saveLocationDisplay)
    }

    @Test
    fun settingsShapeTheDownload() = MediaServer().use { server ->
        vm.setFilenameTemplate("%(id)s-copy.%(ext)s")
        vm.setMaxConcurrent(3)
        vm.setEmbedMetadata(true)
        settle { it.embedMetadata && it.maxConcurrent == 3 && it.filenameTemplate.startsWith("%(id)s") }
        val record = download(server.url("clip.mp4"))
        val file = MediaStoreStandIn.fileOf(Uri.parse(record.publishedUri))!!
        // The template "%(id)s-copy.%(ext)s" produced clip-copy.mp4, so the id of the served
        // clip.mp4 is "clip".
        assertEquals("clip-copy.mp4", file.name)
        // The drain log line shows the maximum of 3 was read from the settings.
        assertTrue(ShadowLog.getLogsForTag("EasyVidDownload").any { it.msg == "draining with 3 worker(s)" })
        // Runs an external ffprobe found on the PATH to read the title tag that metadata embedding
        // wrote into the file.
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format_tags=title", "-of", "csv=p=0", file.path)
            .start().inputStream.bufferedReader().readText().trim()
        assertEquals("clip", probe)
    }

    @Test
    fun wifiOnlyRefusesOnAMeteredNetwork() = MediaServer().use { server ->
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network is given cellular transport only, which the Wi-Fi-only setting must
        // treat as mobile data.
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cellular)
        vm.setWifiOnly(true)
        settle { it.wifiOnly }
        val record = download(server.url("clip.mp4"))
        assertEquals(DownloadStatus.FAILED, record.status)
        assertEquals("Wi-Fi only is on and this connection is mobile data.", record.errorMessage)
        assertNull(record.publishedUri)
    }

    @Test
    fun cancelStopsTheRunningDownloadAndAQueuedOne() = MediaServer(bytesPerSecond = 4_000).use { server ->
        vm.setMaxConcurrent(1)
        settle { it.maxConcurrent == 1 }
        vm.setUrl(server.url("clip.mp4")); vm.enqueueDefault()
        idleUntil { records().size == 1 }
        // The "?2" query makes a second, distinct URL for the same file.
        vm.setUrl(server.url("clip.mp4?2")); vm.enqueueDefault()
        idleUntil { records().size == 2 }
        val service = runStartedService()
        idleUntil { repo.active.value.any { it.phase == DownloadPhase.DOWNLOADING } }
        // Newest first: the first entry is the second link, still waiting; the second is the one
        // downloading.
        val (waiting, running) = records()
        vm.cancelQueued(waiting)
        // Cancelling the queued record must not touch the running one.
        idleUntil { records().first().status == DownloadStatus.CANCELLED }
        // The progress notification's Cancel, delivered to the service as Android would.
        val progress = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.actions?.any { a -> a.title == "Cancel" } == true }
        // The saved intent of the Cancel action is what Android would deliver when the user taps
        // it.
        val cancel: Intent = shadowOf(progress.actions.single().actionIntent).savedIntent
        service.get().onStartCommand(cancel, 0, 2)
        idleUntil { !repo.isBusy() }
        assertEquals(DownloadStatus.CANCELLED, records().single { it.id == running.id }.status)
        // No partial file is published for a download cancelled mid-transfer.
        assertFalse(File(MediaStoreStandIn.root, "Download/EasyVidDownloader/clip.mp4").exists())
    }

    @Test
    fun historyAndLastDownloadActions() = MediaServer().use { server ->
        val done = download(server.url("clip.mp4"))
        // missing.mp4 is not served, so this download fails with the friendly fetch message.
        val failed = download(server.url("missing.mp4"))
        assertEquals("Could not fetch that link. It may not be a video, or the site may be down.", failed.errorMessage)
        idleUntil { vm.lastFinished.value?.id == failed.id }
        vm.openFile(done)
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(done.publishedUri, it.data.toString())
        }
        vm.shareFile(done)
        @Suppress("DEPRECATION")
        shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertEquals(done.publishedUri, it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        }
        // Retry adds a new queued record with the failed URL instead of reusing the failed one,
        // making three.
        vm.retry(vm.lastFinished.value!!)
        idleUntil { records().size == 3 }
        val again = records().first()
        assertEquals(failed.url to DownloadStatus.QUEUED, again.url to again.status)
        vm.removeRecord(again)
        idleUntil { records().size == 2 }
        // Clearing completed removes the successful record, leaving only the failed one.
        vm.clearCompleted()
        idleUntil { records().size == 1 }
        assertEquals(failed.id, records().single().id)
    }

    @Test
    fun cacheIsMeasuredAndClearedOnlyWhenIdle() = MediaServer(bytesPerSecond = 4_000).use { server ->
        val leftover = File(app.cacheDir, "downloads/old/part.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(5_000)) }
        vm.refreshCacheSize()
        idleUntil { vm.cacheBytes.value == 5_000L }
        vm.setUrl(server.url("clip.mp4")); vm.enqueueDefault()
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        runStartedService()
        idleUntil { repo.active.value.isNotEmpty() }
        // clearCache returns a job; while a download is active it finishes without deleting
        // anything.
        val refused = vm.clearCache()
        idleUntil { refused.isCompleted }
        assertTrue(leftover.exists())
        repo.cancelAll()
        idleUntil { !repo.isBusy() }
        vm.clearCache()
        idleUntil { vm.cacheBytes.value == 0L }
        // Once idle, the whole downloads cache directory is removed and the measured size drops to
        // 0.
        assertFalse(File(app.cacheDir, "downloads").exists())
    }
}
