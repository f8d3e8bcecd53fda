/*
 * Builds the app's shared services on first access: settings, the database and its download DAO,
 * diagnostics, telemetry, and the engine and download repositories. The lazy delegates chain
 * together. Reading downloadRepository, for example, also creates the DAO, the database, settings
 * and telemetry, in that order of need. Each object is created once per container.
 */
package com.renravo.easyviddownloader.di

import android.content.Context

import com.renravo.easyviddownloader.BuildConfig

import com.renravo.easyviddownloader.data.db.AppDatabase
import com.renravo.easyviddownloader.data.db.DownloadDao
import com.renravo.easyviddownloader.data.diagnostics.Diagnostics
import com.renravo.easyviddownloader.data.diagnostics.Telemetry
import com.renravo.easyviddownloader.data.download.DownloadRepository
import com.renravo.easyviddownloader.data.engine.EngineRepository
import com.renravo.easyviddownloader.data.settings.SettingsRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Hand-rolled service locator holding the application-scoped singletons, each created lazily
 * from the application context.
 */
class AppContainer(context: Context) {
    /**
     * Taking applicationContext means a container built from an Activity keeps the application
     * context, not the activity.
     */
    val appContext: Context = context.applicationContext

    val settingsRepository: SettingsRepository by lazy { SettingsRepository(appContext) }

    val database: AppDatabase by lazy { AppDatabase.build(appContext) }
    val downloadDao: DownloadDao by lazy { database.downloadDao() }

    val diagnostics: Diagnostics by lazy { Diagnostics(appContext) }

    /**
     * applicationScope is read inside the lazy block, after the constructor has already set it,
     * even though it is declared further down.
     */
    val telemetry: Telemetry by lazy { Telemetry(appContext, settingsRepository, applicationScope, BuildConfig.TELEMETRY_URL) }

    val engineRepository: EngineRepository by lazy { EngineRepository(appContext, telemetry) }

    val downloadRepository: DownloadRepository by lazy {
        DownloadRepository(appContext, downloadDao, settingsRepository, telemetry)
    }

    /**
     * SupervisorJob stops one failed child coroutine from cancelling its siblings. Nothing here
     * cancels this scope.
     */
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
