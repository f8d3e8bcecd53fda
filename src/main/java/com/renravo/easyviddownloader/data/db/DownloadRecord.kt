package com.renravo.easyviddownloader.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One queued, running or finished download. */
@Entity(tableName = "downloads")
data class DownloadRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String,
    val title: String? = null,
    val provider: Provider,
    val status: DownloadStatus,
    val progress: Int = 0,
    val thumbnailUrl: String? = null,
    val formatSelector: String? = null,
    val formatLabel: String? = null,
    /** Uri of the published file (content:// or file://). */
    val publishedUri: String? = null,
    val sizeBytes: Long? = null,
    val errorMessage: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val finishedAt: Long? = null,
)
