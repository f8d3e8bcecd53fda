/*
 * Renders one queue row for a list index. It finds the active download whose recordId matches the
 * record and passes that download's percent to QueueRow, or null when none matches. It also
 * supplies a single cancel callback that depends on whether the record is running.
 */
package com.renravo.easyviddownloader.ui.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.download.ActiveDownload

private class QueueItemContent(
    private val items: List<DownloadRecord>,
    private val active: List<ActiveDownload>,
    private val onCancelActive: (Long) -> Unit,
    private val onCancelQueued: (DownloadRecord) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // This is a linear scan of active, and if several entries match, only the first is used.
        val running = active.firstOrNull { it.recordId == record.id }
        // Keyed on running, so the callback is rebuilt when the record starts or stops running.
        val onCancel = remember(running, onCancelActive, record, onCancelQueued) {
            {
                // For example, record id 7 with an active entry for 7 calls onCancelActive(7), and
                // with no match it calls onCancelQueued(record).
                if (running != null) onCancelActive(record.id) else onCancelQueued(record)
            }
        }
        QueueRow(
            record = record,
            percent = running?.percent,
            onCancel = onCancel,
        )
    }
}
