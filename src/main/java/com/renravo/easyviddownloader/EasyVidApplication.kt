/*
 * Sets up the app when its process starts. It builds the dependency container and routes uncaught
 * crashes to telemetry. It records a start event, then, in the container's coroutine scope,
 * recovers interrupted downloads before starting the engine. It also schedules a daily
 * engine-update job. WorkManager is configured on demand through Configuration.Provider, and its
 * factory builds EngineUpdateWorker from the container's repositories.
 */
package com.renravo.easyviddownloader

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.renravo.easyviddownloader.di.AppContainer
import com.renravo.easyviddownloader.service.EngineUpdateWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Builds the [AppContainer] and runs the start-up duties: crash capture, the app_started event,
 * recovery of interrupted downloads, the engine start and the daily engine update.
 */
class EasyVidApplication : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Must come first: every later line reads the lateinit container, and reading it before
        // assignment throws.
        container = AppContainer(this)
        container.diagnostics.installCrashHandler { container.telemetry.appCrash(it) }
        container.telemetry.appStarted()
        // Both calls run in one coroutine, so recovery finishes before the engine initialize
        // starts.
        container.applicationScope.launch {
            container.downloadRepository.recoverInterrupted()
            container.engineRepository.initialize()
        }
        // KEEP leaves an already scheduled job with this name in place, so each app start does not
        // restart the one-day period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            EngineUpdateWorker.UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<EngineUpdateWorker>(1, TimeUnit.DAYS).build(),
        )
    }

    /** WorkManager starts on demand from here; the factory hands the worker its repositories. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(object : WorkerFactory() {
            override fun createWorker(
                appContext: Context,
                workerClassName: String,
                workerParameters: WorkerParameters,
            ): ListenableWorker? = if (workerClassName == EngineUpdateWorker::class.java.name) {
                EngineUpdateWorker(
                    appContext, workerParameters, container.engineRepository, container.downloadRepository,
                )
            } else {
                // Returning null lets WorkManager fall back to its default reflection-based
                // creation for any other worker class.
                null
            }
        }).build()
}
