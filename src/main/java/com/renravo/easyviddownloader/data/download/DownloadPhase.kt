package com.renravo.easyviddownloader.data.download

/** What an active download is doing right now. */
enum class DownloadPhase { PREPARING, DOWNLOADING, PUBLISHING }
