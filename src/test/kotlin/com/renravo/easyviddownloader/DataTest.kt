/*
 * Robolectric tests that run against the app's real container. They cover DAO ordering and status
 * changes, recovery of interrupted downloads, and settings clamping and fallback for bad stored
 * names. They also check how MediaInfo parses and orders formats from a JSON sample.
 */
package com.renravo.easyviddownloader

import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.db.DownloadStatus
import com.renravo.easyviddownloader.data.db.Provider
import com.renravo.easyviddownloader.data.engine.MediaInfo
import com.renravo.easyviddownloader.data.settings.AppSettings
import com.renravo.easyviddownloader.data.settings.FormatPreference
import com.renravo.easyviddownloader.data.settings.ThemeMode
import com.renravo.easyviddownloader.data.settings.dataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * A getter, so each use reads the DAO from the container again.
     */
    private val dao get() = app.container.downloadDao

    /**
     * Only url, status and createdAt vary, and small explicit createdAt values make the expected
     * order fixed.
     */
    private fun record(url: String, status: DownloadStatus, createdAt: Long) =
        DownloadRecord(url = url, provider = Provider.GENERIC, status = status, createdAt = createdAt)

    @Test
    fun queueIsOldestFirstAndAClaimedRecordLeavesTheQueue() = runBlocking {
        // b is inserted before a, so a later correct order proves sorting by createdAt, not by id.
        dao.insert(record("b", DownloadStatus.QUEUED, 2))
        dao.insert(record("a", DownloadStatus.QUEUED, 1))
        dao.insert(record("done", DownloadStatus.COMPLETED, 3))
        assertEquals(listOf("a", "b"), dao.observeActive().first().map { it.url })
        // Newest first by createdAt: done (3), b (2), a (1).
        assertEquals(listOf("done", "b", "a"), dao.observeAll().first().map { it.url })
        val first = dao.nextQueued()!!
        assertEquals("a", first.url)
        // Marking a RUNNING takes it out of nextQueued but keeps it in observeActive.
        dao.update(first.copy(status = DownloadStatus.RUNNING))
        assertEquals("b", dao.nextQueued()!!.url)
        assertEquals(1, dao.queuedCount())
        // a is now RUNNING but still leads, since the active list sorts by createdAt across both
        // statuses.
        assertEquals(listOf("a", "b"), dao.observeActive().first().map { it.url })
    }

    @Test
    fun interruptedDownloadsFailAndClearCompletedKeepsTheRest() = runBlocking {
        dao.insert(record("running", DownloadStatus.RUNNING, 1))
        dao.insert(record("queued", DownloadStatus.QUEUED, 2))
        dao.insert(record("done", DownloadStatus.COMPLETED, 3))
        dao.insert(record("failed", DownloadStatus.FAILED, 4))
        // Only the RUNNING row changes; QUEUED, COMPLETED and FAILED keep their statuses.
        app.container.downloadRepository.recoverInterrupted()
        val byUrl = dao.observeAll().first().associateBy { it.url }
        assertEquals(DownloadStatus.FAILED, byUrl.getValue("running").status)
        assertEquals(DownloadStatus.QUEUED, byUrl.getValue("queued").status)
        dao.clearCompleted()
        // With done removed, the rest sort newest first: failed (4), queued (2), running (1).
        assertEquals(listOf("failed", "queued", "running"), dao.observeAll().first().map { it.url })
    }

    @Test
    fun settingsClampBlankTemplatesAndUnknownNames() = runBlocking {
        val repo = app.container.settingsRepository
        // 9 reads back as 5 and 0 as 1, so the stored value is clamped to the range 1 to 5.
        repo.setMaxConcurrent(9)
        assertEquals(5, repo.settings.first().maxConcurrent)
        repo.setMaxConcurrent(0)
        assertEquals(1, repo.settings.first().maxConcurrent)
        repo.setFilenameTemplate("   ")
        assertEquals(AppSettings.DEFAULT_FILENAME_TEMPLATE, repo.settings.first().filenameTemplate)
        // Writes names that match no value straight into the DataStore under the repository's
        // keys, bypassing its setters.
        app.dataStore.edit {
            it[stringPreferencesKey("theme_mode")] = "PURPLE"
            it[stringPreferencesKey("default_format")] = "WORST"
        }
        // Unknown names read back as SYSTEM and BEST_MP4 rather than failing.
        assertEquals(ThemeMode.SYSTEM, repo.settings.first().themeMode)
        assertEquals(FormatPreference.BEST_MP4, repo.settings.first().defaultFormat)
    }

    @Test
    fun mediaInfoKeepsMediaStreamsInOrder() {
        // The storyboard and the entry "x" have neither a video nor an audio codec.
        val json = """{"title":"Clip","uploader_id":"someone","duration":61,"formats":[
            {"format_id":"sb0","ext":"mhtml","format_note":"storyboard","vcodec":"none","acodec":"none"},
            {"format_id":"a1","ext":"m4a","vcodec":"none","acodec":"mp4a.40.2","abr":128},
            {"format_id":"v360","ext":"mp4","vcodec":"avc1.4d401e","acodec":"mp4a.40.2","height":360,"fps":30},
            {"format_id":"v720","ext":"mp4","vcodec":"avc1.640028","acodec":"none","height":720,"filesize":1500000},
            {"format_id":"x","ext":"bin","vcodec":"none","acodec":"none"}]}""".replace("\n", "")
        val info = MediaInfo.parse("https://example.com/v", json)
        assertEquals("someone", info.uploader)
        assertNull(info.thumbnailUrl)
        // The codec-less entries are dropped, and the rest come out 720p video, then 360p, then
        // audio, not in input order.
        assertEquals(listOf("v720", "v360", "a1"), info.formats.map { it.formatId })
        val (v720, v360, audio) = info.formats
        // v720 has no audio, so its selector merges bestaudio and falls back to the video alone;
        // v360 already has audio and uses its plain id.
        assertEquals("v720+bestaudio/v720", v720.selector)
        assertEquals("720p", v720.label)
        // filesize 1500000 bytes shows as 1.5 MB, and avc1 shows as H.264.
        assertEquals("mp4  -  H.264  -  1.5 MB  -  no audio - merged", v720.detail)
        assertEquals("v360", v360.selector)
        assertEquals("Audio only", audio.label)
        // abr 128 shows as 128 kbps, and mp4a.40.2 shows as AAC.
        assertEquals("m4a  -  AAC  -  128 kbps", audio.detail)
    }
}
