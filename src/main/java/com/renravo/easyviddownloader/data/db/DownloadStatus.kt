package com.renravo.easyviddownloader.data.db

/** Lifecycle of a [DownloadRecord]; stored by name. */
enum class DownloadStatus { QUEUED, RUNNING, PAUSED, COMPLETED, FAILED, CANCELLED }
