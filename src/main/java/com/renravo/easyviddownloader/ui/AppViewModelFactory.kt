/*
 * Builds the app's one view model by handing a shared set of repositories, diagnostics, telemetry
 * and the app context to AppViewModel for every request.
 */
package com.renravo.easyviddownloader.ui

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import com.renravo.easyviddownloader.data.diagnostics.Diagnostics
import com.renravo.easyviddownloader.data.diagnostics.Telemetry
import com.renravo.easyviddownloader.data.download.DownloadRepository
import com.renravo.easyviddownloader.data.engine.EngineRepository
import com.renravo.easyviddownloader.data.settings.SettingsRepository

class AppViewModelFactory(
    private val settingsRepository: SettingsRepository,
    private val engineRepository: EngineRepository,
    private val downloadRepository: DownloadRepository,
    private val diagnostics: Diagnostics,
    private val telemetry: Telemetry,
    private val appContext: Context,
) : ViewModelProvider.Factory {
    /**
     * The requested class and extras are ignored: every call makes a new AppViewModel and casts it
     * unchecked to T, so asking for any other ViewModel type still returns an AppViewModel, which
     * fails once the caller uses it as that type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        AppViewModel(settingsRepository, engineRepository, downloadRepository, diagnostics, telemetry, appContext) as T
}
