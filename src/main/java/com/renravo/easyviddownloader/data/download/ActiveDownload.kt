package com.renravo.easyviddownloader.data.download

/**
 * A download in progress: its record, progress line and current phase.
 */
data class ActiveDownload(
    val recordId: Long,
    val title: String,
    val url: String,
    val percent: Float,
    val etaSeconds: Long,
    val line: String,
    val phase: DownloadPhase,
)
