package com.renravo.easyviddownloader.service

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.renravo.easyviddownloader.data.download.DownloadRepository
import com.renravo.easyviddownloader.data.engine.EngineRepository

/** Background worker that initializes and updates the download engine. */
class EngineUpdateWorker(
    context: Context,
    params: WorkerParameters,
    private val engineRepository: EngineRepository,
    // Checked first so an update never runs while downloads are busy.
    private val downloadRepository: DownloadRepository,
) : CoroutineWorker(context, params) {

    /**
     * While downloads are busy, WorkManager reschedules this run with its backoff instead of
     * running now.
     */
    override suspend fun doWork(): Result {
        // Downloads are busy: skip this run and let WorkManager retry later.
        if (downloadRepository.isBusy()) return Result.retry()
        // Initialization comes first so that updateEngine has an initialized engine to work on in
        // this process.
        engineRepository.initialize()
        engineRepository.updateEngine()
        return Result.success()
    }

    companion object {
        /** Unique work name for the engine update. */
        const val UNIQUE_WORK_NAME = "engine-update-daily"
    }
}
