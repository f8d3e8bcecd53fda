/*
 * Exercises diagnostics end to end under Robolectric: the view model's diagnostics switch and test
 * event, telemetry calls whose JSON bodies reach the local receiver from startReceiver, the crash
 * handler installed by app.onCreate, the error log shared through the FileProvider, and
 * Telemetry.classify mapping exception messages to a category and code. Each test begins from
 * resetSettings, and every test that starts a receiver stops it in a finally block so a failed
 * assertion cannot leave it running for the next test. Assertions match substrings of the raw
 * request bodies rather than parsing them, so the order of adjacent keys matters.
 */
package com.renravo.easyviddownloader

import android.content.Intent
import android.net.Uri
import com.renravo.easyviddownloader.data.db.Provider
import com.renravo.easyviddownloader.data.diagnostics.Telemetry
import com.renravo.easyviddownloader.data.diagnostics.TelemetryCategory
import com.renravo.easyviddownloader.data.diagnostics.TelemetryCode
import com.renravo.easyviddownloader.data.diagnostics.TelemetryError
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    /**
     * Runs before each test so that a switch or template stored by an earlier test does not change
     * what this one sees.
     */
    @Before
    fun defaults() = resetSettings()

    @Test
    fun testEventReportsTheServerAndOtherEventsFollowTheSwitch() {
        val vm = viewModel()
        val telemetry = app.container.telemetry
        val receiver = startReceiver()
        try {
            // The test event is sent while diagnostics are off, so the accepted result at the next
            // step shows it reaches the server regardless of the switch.
            vm.setDiagnosticsEnabled(false)
            idleUntil { !vm.settings.value.diagnosticsEnabled }
            vm.sendTestEvent()
            idleUntil { vm.telemetryTest.value == "Accepted by the server." }
            telemetry.downloadStarted(Provider.X)
            // downloadStarted is emitted while the switch is off; the one-second pause gives any
            // request sent by mistake time to arrive before the switch turns on, so the absence
            // check at the end of the block means something.
            Thread.sleep(1_000)
            vm.setDiagnosticsEnabled(true)
            idleUntil { vm.settings.value.diagnosticsEnabled }
            // The values 1_234 and audioOnly = true are expected back as "duration_ms":1234 and
            // "download_type":"audio" inside event_data.
            telemetry.downloadCompleted(Provider.REDDIT, 1_234, audioOnly = true)
            telemetry.downloadFailed(Provider.X, TelemetryError(TelemetryCategory.NETWORK, TelemetryCode.HTTP_ERROR))
            // The body is expected to carry only the version after the leading "yt-dlp " word.
            telemetry.engineUpdated("yt-dlp 2024.09.27")
            telemetry.engineError()
            // Each name is matched with its quotes, so it must appear as a complete JSON string in
            // some body, not as part of a longer value.
            idleUntil { listOf("download_completed", "download_failed", "engine_updated", "engine_error").all { e -> receiver.bodies.any { "\"$e\"" in it } } }
            // The joined bodies serve as the failure message of each assertion below, so a failure
            // prints everything the receiver got.
            val events = receiver.bodies.joinToString("\n")
            assertTrue(events, "\"event_data\":{\"download_type\":\"audio\",\"duration_ms\":1234}" in events)
            assertTrue(events, "\"error_category\":\"network\",\"error_message\":\"http_error\"" in events)
            assertTrue(events, "\"engine_version\":\"2024.09.27\"" in events)
            assertTrue(events, "\"event\":\"engine_error\"" in events)
            assertFalse(events, "download_started" in events)
        } finally {
            receiver.stop()
        }
        // The receiver is stopped by now, so the same test event must report that it was rejected
        // or could not be delivered.
        vm.sendTestEvent()
        idleUntil { vm.telemetryTest.value == "Rejected or unreachable - see Logcat, tag EasyVidTelemetry." }
    }

    @Test
    fun crashIsWrittenReportedAndHandedOn() {
        val handedOn = mutableListOf<Throwable>()
        // The previous handler is restored in finally so the recording stub below does not outlive
        // this test.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val receiver = startReceiver()
        try {
            // Installed before app.onCreate so the handler the app installs there has this stub to
            // pass the crash on to, which the final assertSame checks.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
            app.onCreate()
            val logs = File(app.cacheDir, "logs").apply { mkdirs() }
            // Five existing crash files with modification times of 1,000 to 5,000 ms; crash-1 is
            // the oldest.
            val old = (1..5).map { i -> File(logs, "crash-$i.txt").apply { writeText("old"); setLastModified(i * 1_000L) } }
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            val crashes = logs.listFiles()!!.filter { it.name.startsWith("crash-") }
            // One new crash on top of five files still leaves five, and the oldest is gone, so
            // only the newest five logs are kept.
            assertEquals(5, crashes.size)
            assertFalse(old.first().exists())
            assertTrue(crashes.maxBy { it.lastModified() }.readText().contains("java.lang.IllegalStateException: boom"))
            assertTrue(receiver.bodies.single { "app_crash" in it }.contains("\"crash_class\":\"java.lang.IllegalStateException\""))
            assertSame(boom, handedOn.single())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
            receiver.stop()
        }
    }

    @Test
    fun exportedLogIsOfferedThroughTheFileProvider() {
        val vm = viewModel()
        // A non-default template gives the report's settings section a known value to look for.
        vm.setFilenameTemplate("%(id)s.%(ext)s")
        idleUntil { vm.settings.value.filenameTemplate == "%(id)s.%(ext)s" }
        vm.exportErrorLog()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The share must point at the logs path of the app's FileProvider authority, not at a raw
        // file.
        assertEquals("content://com.renravo.easyviddownloader.fileprovider/logs/easyviddownloader-log.txt", uri.toString())
        // Without the read grant the app receiving the share could not open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The report is read back through the content resolver, the same way a receiving app would
        // read it.
        val report = app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertTrue(report, "filename       %(id)s.%(ext)s" in report)
        assertTrue(report, "engine     yt-dlp unknown" in report)
        assertTrue(report, "-- crashes (0) --" in report)
        assertTrue(report, "logcat unavailable: " in report)
    }

    @Test
    fun errorsAreClassified() {
        // A null message passes a null throwable, which covers the unknown case at the end.
        fun category(message: String?) = Telemetry.classify(message?.let { RuntimeException(it) })
        assertEquals(TelemetryError(TelemetryCategory.CANCELLED, TelemetryCode.DOWNLOAD_CANCELLED), category("Download cancelled"))
        assertEquals(TelemetryCode.AUTHENTICATION_REQUIRED, category("Sign in to confirm your age").code)
        assertEquals(TelemetryCode.UNSUPPORTED_URL, category("ERROR: Unsupported URL: https://a.b").code)
        assertEquals(TelemetryCode.FORMAT_UNAVAILABLE, category("Requested format is not available").code)
        assertEquals(TelemetryCode.STORAGE_FULL, category("No space left on device").code)
        // A too-long file name counts as storage unavailable, separate from a full disk.
        assertEquals(TelemetryCode.STORAGE_UNAVAILABLE, category("File name too long").code)
        assertEquals(TelemetryCode.PERMISSION_DENIED, category("Permission denied").code)
        assertEquals(TelemetryCode.NETWORK_TIMEOUT, category("Read timed out").code)
        // Both this message and the next start with "Unable to download webpage"; only the one
        // containing an HTTP error code is classified as HTTP_ERROR.
        assertEquals(TelemetryCode.HTTP_ERROR, category("Unable to download webpage: HTTP Error 404").code)
        assertEquals(TelemetryCode.CONNECTION_FAILED, category("Unable to download webpage: <urlopen error>").code)
        assertEquals(TelemetryCode.EXTRACTOR_FAILED, category("Unable to extract title").code)
        assertEquals(TelemetryError(TelemetryCategory.UNKNOWN, TelemetryCode.UNKNOWN_ERROR), category(null))
    }
}
