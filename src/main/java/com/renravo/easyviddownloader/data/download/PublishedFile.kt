package com.renravo.easyviddownloader.data.download

/**
 * bytes is the copied size, measured after a successful copy.
 */
data class PublishedFile(
    val displayName: String,
    /** Human location shown in the UI, like "Download/EasyVidDownloader". */
    val location: String,
    /** file:// uri on pre-Q, content:// uri otherwise. */
    val uri: String,
    val bytes: Long,
)
