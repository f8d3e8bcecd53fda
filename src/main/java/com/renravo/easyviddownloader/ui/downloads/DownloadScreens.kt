/*
 * Renders the Queue and History tabs of the downloads screen as Compose lists of cards built from
 * DownloadRecord rows. For the Queue tab, QueueContent matches each queued record against the
 * ActiveDownload list by recordId. That match supplies the row's progress and decides which cancel
 * callback it fires. For the History tab, HistoryContent passes each record to HistoryRow, which
 * picks colours, status text and actions from the record's status. Both tabs fall back to
 * EmptyState when their list is empty, and the preview records at the end feed the preview
 * functions.
 */
package com.renravo.easyviddownloader.ui.downloads

import android.content.res.Configuration
import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.db.DownloadStatus
import com.renravo.easyviddownloader.data.db.Provider
import com.renravo.easyviddownloader.data.download.ActiveDownload
import com.renravo.easyviddownloader.data.download.DownloadPhase
import com.renravo.easyviddownloader.data.engine.MediaInfo
import com.renravo.easyviddownloader.data.provider.Providers
import com.renravo.easyviddownloader.data.settings.ThemeMode
import com.renravo.easyviddownloader.ui.theme.EasyVidTheme

/**
 * Contents of the Queue and History tabs: a list of download rows, or an
 * empty state when there is nothing to show.
 */

@Composable
fun QueueContent(
    queue: List<DownloadRecord>,
    active: List<ActiveDownload>,
    onCancelActive: (Long) -> Unit,
    onCancelQueued: (DownloadRecord) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty queue returns early after drawing the empty state. The caller's modifier goes to
    // EmptyState, so sizing and padding still apply without a list.
    if (queue.isEmpty()) {
        EmptyState(
            title = "Nothing queued",
            body = "Links you download appear here until they finish.",
            modifier = modifier,
        )
        return
    }
    // Horizontal padding sits on the modifier and vertical padding on contentPadding, so the first
    // and last cards are inset but still scroll under the edges.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Record ids serve as lazy list keys, so they must be unique within the queue; a repeated
        // key is rejected at layout time. The active list is searched twice per row, once for the
        // percent and once for the cancel choice.
        items(queue, key = { it.id }) { record ->
            QueueRow(
                record = record,
                percent = active.firstOrNull { it.recordId == record.id }?.percent,
                // A running download is cancelled by id, a waiting one by its record.
                onCancel = {
                    if (active.any { it.recordId == record.id }) onCancelActive(record.id) else onCancelQueued(record)
                },
            )
        }
    }
}

/**
 * Draws one queued or running record; a null percent means the record has no active entry, so the
 * row has no progress bar.
 */
@Composable
internal fun QueueRow(
    record: DownloadRecord,
    percent: Float?,
    onCancel: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Records without a title show their URL, cut to two lines with an ellipsis.
            Text(
                text = record.title ?: record.url,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle joins the provider label, the optional format label and the status,
            // separated by "  -  ". A missing format label drops its part and its separator
            // together.
            Text(
                text = buildString {
                    append(Providers.info(record.provider).label)
                    record.formatLabel?.let { append("  -  ").append(it) }
                    // The status is the enum name in lower case, so QUEUED shows as "queued".
                    append("  -  ").append(record.status.name.lowercase())
                },
                style = MaterialTheme.typography.bodySmall,
            )
            if (percent != null) {
                // The percent is treated as 0 to 100 and scaled into the indicator's 0 to 1 range,
                // so 35f draws a bar 0.35 full.
                LinearProgressIndicator(
                    progress = { percent / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            TextButton(onClick = onCancel) { Text("Cancel") }
        }
    }
}

/**
 * History rows pass the clicked record back through each callback, so HistoryRow itself only deals
 * with no-argument lambdas.
 */
@Composable
fun HistoryContent(
    history: List<DownloadRecord>,
    onOpen: (DownloadRecord) -> Unit,
    onShare: (DownloadRecord) -> Unit,
    onRetry: (DownloadRecord) -> Unit,
    onDelete: (DownloadRecord) -> Unit,
    onClearCompleted: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty history shows its own empty state and skips the list, including the clear button.
    if (history.isEmpty()) {
        EmptyState(
            title = "No downloads yet",
            body = "Finished and failed downloads are listed here.",
            modifier = modifier,
        )
        return
    }
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(history, key = { it.id }) { record ->
            HistoryRow(
                record = record,
                onOpen = { onOpen(record) },
                onShare = { onShare(record) },
                onRetry = { onRetry(record) },
                onDelete = { onDelete(record) },
            )
        }
        // "Clear completed" is an unkeyed item placed after every record row, so it is always the
        // last entry and scrolls with the list.
        item {
            TextButton(
                onClick = onClearCompleted,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Clear completed") }
        }
    }
}

/**
 * Only FAILED and COMPLETED change the layout. Every other status is drawn like a failure but
 * without the error colour or message.
 */
@Composable
internal fun HistoryRow(
    record: DownloadRecord,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
) {
    // These two flags drive the card colour, the status text, the error line and which action
    // buttons appear.
    val failed = record.status == DownloadStatus.FAILED
    val completed = record.status == DownloadStatus.COMPLETED
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (failed) {
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
        ),
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = record.title ?: record.url,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = buildString {
                    append(Providers.info(record.provider).label)
                    record.formatLabel?.let { append("  -  ").append(it) }
                    // The size part appears only when sizeBytes is known, and it is formatted by
                    // MediaInfo.humanBytes.
                    record.sizeBytes?.let { append("  -  ").append(MediaInfo.humanBytes(it)) }
                    // Completed records leave out the status word, so a finished row reads
                    // provider, format, size and time.
                    if (!completed) {
                        append("  -  ").append(
                            when (record.status) {
                                DownloadStatus.CANCELLED -> "Cancelled"
                                DownloadStatus.FAILED -> "Failed"
                                DownloadStatus.QUEUED -> "Queued"
                                DownloadStatus.RUNNING -> "Running"
                                DownloadStatus.PAUSED -> "Paused"
                                DownloadStatus.COMPLETED -> ""
                            },
                        )
                    }
                    // Finished rows are timed by finishedAt; rows that never finished fall back
                    // to createdAt. With minute resolution, a record completed 90 seconds ago
                    // reads as one minute ago.
                    append("  -  ").append(
                        DateUtils.getRelativeTimeSpanString(
                            record.finishedAt ?: record.createdAt,
                            System.currentTimeMillis(),
                            DateUtils.MINUTE_IN_MILLIS,
                        ),
                    )
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // The error message shows only on failed records; takeIf turns it into null for any
            // other status, even when a message is stored.
            record.errorMessage?.takeIf { failed }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Completed records offer open and share, and any other status offers retry
                // instead. Delete is always the last button, so a row shows either three buttons
                // or two.
                if (completed) {
                    IconButton(onClick = onOpen) { Text("📂") }
                    IconButton(onClick = onShare) { Text("📤") }
                }
                if (!completed) {
                    IconButton(onClick = onRetry) { Text("🔁") }
                }
                IconButton(onClick = onDelete) { Text("🗑") }
            }
        }
    }
}

/**
 * A full-size box centres the title and body, so the message sits in the middle of whatever space
 * the tab gives it.
 */
@Composable
private fun EmptyState(title: String, body: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Preview data with a finish time 90 seconds before the preview runs, so its row shows the
 * one-minute relative time.
 */
internal val completedRecord = DownloadRecord(
    id = 1,
    url = "https://x.com/sample_user/status/1000000000000000001",
    provider = Provider.X,
    title = "Sample Creator - a real X video",
    formatLabel = "720p",
    status = DownloadStatus.COMPLETED,
    progress = 100,
    publishedUri = "content://media/external/downloads/37517",
    sizeBytes = 3_181_612,
    finishedAt = System.currentTimeMillis() - 90_000,
)

/**
 * This failed preview record has no finishedAt, so its time comes from createdAt, one hour back.
 * Its errorMessage fills the extra line that only failed rows show.
 */
internal val failedRecord = DownloadRecord(
    id = 2,
    url = "https://instagram.com/p/abc",
    provider = Provider.INSTAGRAM,
    title = "A private reel",
    status = DownloadStatus.FAILED,
    errorMessage = "This post needs a login. Cookie import lands in a later phase.",
    createdAt = System.currentTimeMillis() - 3_600_000,
)

/**
 * The queued preview record has a format label and id 3, which the queue preview's active entry
 * has to match to show progress.
 */
internal val queuedRecord = DownloadRecord(
    id = 3,
    url = "https://youtu.be/abc",
    provider = Provider.YOUTUBE,
    title = "Something queued",
    formatLabel = "1080p",
    status = DownloadStatus.QUEUED,
)

/**
 * The row gets a progress bar only if the active entry's recordId equals queuedRecord's id 3.
 * Dynamic colour is off so the preview uses the app's fixed palette.
 */
@Preview(showBackground = true)
@Composable
private fun QueuePreview() {
    EasyVidTheme(dynamicColor = false) {
        QueueContent(
            queue = listOf(queuedRecord),
            active = listOf(ActiveDownload(3, "Something queued", "https://youtu.be/abc", 35f, 0L, "", DownloadPhase.DOWNLOADING)),
            onCancelActive = {},
            onCancelQueued = {},
        )
    }
}

/**
 * An empty queue and an empty active list give the "Nothing queued" state.
 */
@Preview(showBackground = true)
@Composable
private fun QueueEmptyPreview() {
    EasyVidTheme(dynamicColor = false) {
        QueueContent(
            queue = emptyList(),
            active = emptyList(),
            onCancelActive = {},
            onCancelQueued = {},
        )
    }
}

/**
 * One completed and one failed record show both card colours and both sets of action buttons side
 * by side.
 */
@Preview(showBackground = true)
@Composable
private fun HistoryPreview() {
    EasyVidTheme(dynamicColor = false) {
        HistoryContent(
            history = listOf(completedRecord, failedRecord),
            onOpen = {}, onShare = {}, onRetry = {}, onDelete = {}, onClearCompleted = {},
        )
    }
}

/**
 * The night uiMode sets the preview's configuration, and ThemeMode.DARK is passed to EasyVidTheme
 * as well.
 */
@Preview(showBackground = true, uiMode = Configuration.UI_MODE_NIGHT_YES)
@Composable
private fun HistoryDarkPreview() {
    EasyVidTheme(ThemeMode.DARK, dynamicColor = false) {
        HistoryContent(
            history = listOf(completedRecord, failedRecord),
            onOpen = {}, onShare = {}, onRetry = {}, onDelete = {}, onClearCompleted = {},
        )
    }
}

/**
 * An empty history shows the "No downloads yet" state, with no clear button.
 */
@Preview(showBackground = true)
@Composable
private fun HistoryEmptyPreview() {
    EasyVidTheme(dynamicColor = false) {
        HistoryContent(
            history = emptyList(),
            onOpen = {}, onShare = {}, onRetry = {}, onDelete = {}, onClearCompleted = {},
        )
    }
}
