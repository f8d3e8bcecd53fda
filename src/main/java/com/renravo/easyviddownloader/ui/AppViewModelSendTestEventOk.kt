package com.renravo.easyviddownloader.ui

/** Sends a telemetry test event and reports whether it succeeded. */
internal suspend fun AppViewModel.sendTestEventOk(): Boolean = telemetry.sendTestEvent()
