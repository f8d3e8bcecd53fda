/*
 * Covers the download engine both through MainActivity's Compose UI and directly through
 * EngineRepository: the version shown in Settings, the format sheet for an HLS playlist and the
 * queueing of a picked format, error text for a bad link, probe results, and engine updates.
 * Updates are expected to fail in this environment; the tests check that the failure is shown,
 * reported as an engine_error event and cleared by Dismiss, and that EngineUpdateWorker returns
 * Retry while a download is active. A separately built EngineRepository that was never started
 * gives the "still starting up" messages. EngineMissingFolderTest skips startEngine to check the
 * reason Home shows when the engine cannot start.
 */
package com.renravo.easyviddownloader

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.renravo.easyviddownloader.data.db.DownloadStatus
import com.renravo.easyviddownloader.data.db.Provider
import com.renravo.easyviddownloader.data.engine.EngineRepository
import com.renravo.easyviddownloader.data.engine.EngineState
import com.renravo.easyviddownloader.data.engine.EngineUpdateState
import com.renravo.easyviddownloader.data.engine.ProbeState
import com.renravo.easyviddownloader.service.DownloadService
import com.renravo.easyviddownloader.service.EngineUpdateWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun engine() {
        resetSettings()
        startEngine()
    }

    /**
     * Types into the single editable field and opens the format sheet rather than queueing
     * directly.
     */
    private fun chooseQuality(url: String) {
        rule.onNode(hasSetTextAction()).performTextInput(url)
        rule.onNodeWithText("Choose quality").performClick()
    }

    @Test
    fun settingsShowsTheEngineVersion() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("yt-dlp unknown").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun formatSheetListsTheFormatsAndQueuesThePick() = MediaServer().use { server ->
        chooseQuality(server.url("master.m3u8"))
        // The sheet has loaded once the title "master" appears; the 60-second limit allows for the
        // engine reading the playlist.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("master")).fetchSemanticsNodes().isNotEmpty() }
        // The summary line joins the uploader, shown as "(unknown)" here, the duration 0:03 and
        // the format count, 2.
        rule.onNodeWithText("(unknown)  -  0:03  -  2 formats").assertIsDisplayed()
        rule.onNodeWithText("120p").assertIsDisplayed()
        rule.onNodeWithText("240p").performClick()
        val dao = app.container.downloadDao
        rule.waitUntil(10_000) { runBlocking { dao.queuedCount() } == 1 }
        val record = runBlocking { dao.nextQueued()!! }
        // The info is fetched again only to learn which selector belongs to "240p", so the queued
        // record can be checked against it.
        val info = runBlocking { app.container.engineRepository.fetchInfo(server.url("master.m3u8")) }.getOrThrow()
        assertEquals("240p", record.formatLabel)
        assertEquals(info.formats.single { it.label == "240p" }.selector, record.formatSelector)
        assertEquals("master", record.title)
    }

    @Test
    fun formatSheetExplainsABadLinkAndAnEngineNotReady() = MediaServer().use { server ->
        chooseQuality(server.url("missing.mp4"))
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("Could not read this link")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("HTTP Error 404", substring = true)).assertIsDisplayed()
        // A new EngineRepository that was never started refuses to fetch instead of waiting.
        val starting = EngineRepository(app, app.container.telemetry)
        val result = runBlocking { starting.fetchInfo(server.url("clip.mp4")) }
        assertEquals("The engine is still starting up.", result.exceptionOrNull()?.message)
    }

    @Test
    fun probeReportsSuccessAndFailures() = MediaServer().use { server ->
        val engine = app.container.engineRepository
        runBlocking { engine.probe(server.url("master.m3u8")) }
        val success = engine.probeState.value as ProbeState.Success
        assertEquals("master", success.title)
        assertEquals(2, success.formatCount)
        runBlocking { engine.probe(server.url("missing.mp4")) }
        assertTrue(engine.probeState.value is ProbeState.Failed)
        val starting = EngineRepository(app, app.container.telemetry)
        runBlocking { starting.probe(server.url("clip.mp4")) }
        // The probe's wording, "Engine is still starting up.", differs from fetchInfo's "The
        // engine is still starting up."
        assertEquals(ProbeState.Failed("Engine is still starting up."), starting.probeState.value)
    }

    @Test
    fun updateFailsHonestlyHereAndDismissReturnsToIdle() {
        val receiver = startReceiver()
        try {
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNodeWithText("Update engine").performScrollTo().performClick()
            // Waits for the update to end in Failed, then checks the UI text, the engine_error
            // event and Dismiss resetting the state to Idle.
            rule.waitUntil(60_000) { app.container.engineRepository.updateState.value is EngineUpdateState.Failed }
            rule.onNode(hasText("failed to update", substring = true)).performScrollTo().assertIsDisplayed()
            idleUntil { receiver.bodies.any { "\"engine_error\"" in it } }
            rule.onNodeWithText("Dismiss").performScrollTo().performClick()
            assertEquals(EngineUpdateState.Idle, app.container.engineRepository.updateState.value)
        } finally {
            receiver.stop()
        }
    }

    @Test
    fun updateIsRefusedWhileDownloadingAndTheWorkerRetries() = MediaServer(bytesPerSecond = 4_000).use { server ->
        val worker = TestListenableWorkerBuilder<EngineUpdateWorker>(app)
            .setWorkerFactory(app.workManagerConfiguration.workerFactory).build()
        val repo = app.container.downloadRepository
        // Enqueued straight through the repository with no format label or selector, bypassing the
        // view model.
        await { repo.enqueue(server.url("clip.mp4"), null, Provider.GENERIC, null, null) }
        DownloadService.start(app)
        runStartedService()
        idleUntil { repo.active.value.isNotEmpty() }
        val vm = viewModel()
        // Refused at once while a download is active, with a message saying why.
        vm.updateEngine()
        assertEquals(
            "Finish or cancel the downloads first - updating replaces files the engine is using.",
            (app.container.engineRepository.updateState.value as EngineUpdateState.Failed).message,
        )
        // The worker answers Retry while downloads are running.
        assertTrue(await { worker.doWork() } is ListenableWorker.Result.Retry)
        repo.cancelAll()
        idleUntil { !repo.isBusy() }
        // The refusal is dismissed before the worker runs again, once the queue is idle.
        vm.dismissEngineUpdate()
        // The worker reports Success although the update state is Failed again right after, so its
        // result reflects that the update ran, not that it succeeded.
        assertTrue(await { worker.doWork() } is ListenableWorker.Result.Success)
        assertTrue(app.container.engineRepository.updateState.value is EngineUpdateState.Failed)
        assertEquals(DownloadStatus.CANCELLED, runBlocking { app.container.downloadDao.observeAll().first().single().status })
    }
}

/** A fresh process where the native library folder was never provided. */
@RunWith(RobolectricTestRunner::class)
class EngineMissingFolderTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsWhyTheEngineCouldNotStart() {
        // startEngine is not called in this class, so the engine state must end in Failed.
        rule.waitUntil(60_000) { app.container.engineRepository.engineState.value is EngineState.Failed }
        rule.onNode(hasText("The download engine could not start: ", substring = true)).assertIsDisplayed()
    }
}
