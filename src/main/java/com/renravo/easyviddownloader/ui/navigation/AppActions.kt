package com.renravo.easyviddownloader.ui.navigation

import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.engine.MediaFormat

/** Callbacks the screens invoke; each defaults to a no-op. */
data class AppActions(
    val onUrlChange: (String) -> Unit = {},
    val onPaste: () -> Unit = {},
    val onAcceptSuggestion: () -> Unit = {},
    val onDismissSuggestion: () -> Unit = {},
    val onDownloadBest: () -> Unit = {},
    val onChooseQuality: () -> Unit = {},
    val onPickFormat: (MediaFormat) -> Unit = {},
    val onDismissSheet: () -> Unit = {},
    val onCancelActive: (Long) -> Unit = {},
    val onCancelQueued: (DownloadRecord) -> Unit = {},
    val onOpenFile: (DownloadRecord) -> Unit = {},
    val onShareFile: (DownloadRecord) -> Unit = {},
    val onRetry: (DownloadRecord) -> Unit = {},
    val onDeleteRecord: (DownloadRecord) -> Unit = {},
    val onClearCompleted: () -> Unit = {},
)
