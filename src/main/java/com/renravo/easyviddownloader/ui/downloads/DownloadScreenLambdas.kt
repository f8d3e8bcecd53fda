/*
 * Holds ready-made composable lambdas: button labels, icons and screen content fed with fixed
 * sample records and no-op callbacks. Because each is a val on an object, it is built once and the
 * same lambda instance is passed on every use. The queue sample pairs a RUNNING queue entry with
 * id 4 and an ActiveDownload whose recordId is also 4, at 63 percent with 12 seconds left,
 * followed by a still-queued record.
 */
package com.renravo.easyviddownloader.ui.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renravo.easyviddownloader.data.db.DownloadStatus
import com.renravo.easyviddownloader.data.download.ActiveDownload
import com.renravo.easyviddownloader.data.download.DownloadPhase

/**
 * Callers pass these shared instances in place of lambdas written inline at each call site.
 */
object DownloadScreenLambdas {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so the labels can be
     * handed straight to a Button.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val clearCompletedLabel: @Composable RowScope.() -> Unit = { Text("Clear completed") }

    /**
     * Each icon passes a content description string, which accessibility services read out since
     * the icon has no visible text.
     */
    val openIcon: @Composable () -> Unit = { Icon(Icons.Filled.PlayArrow, "Open") }
    val shareIcon: @Composable () -> Unit = { Icon(Icons.Filled.Share, "Share") }
    val retryIcon: @Composable () -> Unit = { Icon(Icons.Filled.Refresh, "Retry") }
    val removeIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, "Remove from history") }

    // ---- Queue content with sample data ----

    val queueWithActiveDownload: @Composable () -> Unit = {
        QueueContent(
            queue = listOf(
                queuedRecord.copy(id = 4, status = DownloadStatus.RUNNING),
                queuedRecord,
            ),
            active = listOf(
                ActiveDownload(
                    recordId = 4,
                    title = "Something running",
                    url = "https://youtu.be/abc",
                    percent = 63f,
                    etaSeconds = 12,
                    line = "",
                    phase = DownloadPhase.DOWNLOADING,
                ),
            ),
            onCancelActive = {},
            onCancelQueued = {},
        )
    }

    /**
     * Both the queue and the active list are empty, so this shows the queue screen's empty state.
     */
    val emptyQueue: @Composable () -> Unit = {
        QueueContent(
            queue = emptyList(),
            active = emptyList(),
            onCancelActive = {},
            onCancelQueued = {},
        )
    }

    // ---- History content with sample data ----

    val historyWithRecords: @Composable () -> Unit = {
        HistoryContent(
            history = listOf(completedRecord, failedRecord),
            onOpen = {},
            onShare = {},
            onRetry = {},
            onDelete = {},
            onClearCompleted = {},
        )
    }

    val historyWithRecordsAndClear: @Composable () -> Unit = {
        HistoryContent(
            history = listOf(completedRecord, failedRecord),
            onOpen = {},
            onShare = {},
            onRetry = {},
            onDelete = {},
            onClearCompleted = {},
        )
    }

    /**
     * Renders the history screen with no records, so it shows the empty state, and every callback
     * does nothing.
     */
    val emptyHistory: @Composable () -> Unit = {
        HistoryContent(
            history = emptyList(),
            onOpen = {},
            onShare = {},
            onRetry = {},
            onDelete = {},
            onClearCompleted = {},
        )
    }
}
