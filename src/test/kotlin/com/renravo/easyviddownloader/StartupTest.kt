/*
 * Simulates the process restarting with a download left RUNNING, then checks that startup marks it
 * FAILED, brings the engine to Ready, posts an app_started event and leaves a daily periodic
 * engine update enqueued. The telemetry receiver and the test WorkManager must exist before
 * onCreate, so the startup event and schedule have somewhere to land.
 */
package com.renravo.easyviddownloader

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.db.DownloadStatus
import com.renravo.easyviddownloader.data.db.Provider
import com.renravo.easyviddownloader.data.engine.EngineState
import com.renravo.easyviddownloader.service.EngineUpdateWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun startRecoversDownloadsStartsTheEngineReportsAndSchedulesTheUpdate() {
        val receiver = startReceiver()
        try {
            // The app's own worker factory is kept, so the scheduled work is built as in the app.
            WorkManagerTestInitHelper.initializeTestWorkManager(
                app,
                Configuration.Builder().setWorkerFactory(app.workManagerConfiguration.workerFactory)
                    .setExecutor(SynchronousExecutor()).build(),
            )
            await { app.container.downloadDao.insert(DownloadRecord(url = "u", provider = Provider.X, status = DownloadStatus.RUNNING)) }
            // The native library folder and providers must exist before onCreate starts the
            // engine.
            provideDevice()
            app.onCreate() // the process starts again after being killed
            idleUntil { app.container.engineRepository.engineState.value is EngineState.Ready }
            idleUntil { receiver.bodies.any { "\"event\":\"app_started\"" in it } }
            // single() also proves recovery neither dropped nor duplicated the row.
            val record = await { app.container.downloadDao.observeAll().first() }.single()
            assertEquals(DownloadStatus.FAILED, record.status)
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(EngineUpdateWorker.UNIQUE_WORK_NAME).get().single()
            assertFalse(work.state.isFinished)
            // One day is 86,400,000 ms.
            assertEquals(TimeUnit.DAYS.toMillis(1), work.periodicityInfo!!.repeatIntervalMillis)
        } finally {
            // Frees the receiver's fixed port even when an assertion fails.
            receiver.stop()
        }
    }
}
