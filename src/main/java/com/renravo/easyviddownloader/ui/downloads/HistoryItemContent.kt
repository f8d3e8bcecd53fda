/*
 * Renders one download-history row for a list index: it looks up the record and turns each
 * per-record handler into a no-argument callback for HistoryRow. The callbacks are remembered, so
 * a recomposition with unchanged inputs reuses the same lambda instances.
 */
package com.renravo.easyviddownloader.ui.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.renravo.easyviddownloader.data.db.DownloadRecord

private class HistoryItemContent(
    private val items: List<DownloadRecord>,
    private val onOpen: (DownloadRecord) -> Unit,
    private val onShare: (DownloadRecord) -> Unit,
    private val onRetry: (DownloadRecord) -> Unit,
    private val onDelete: (DownloadRecord) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val record = items[index]
        // Rebuilt only when the handler or the record changes, and the three callbacks below
        // follow the same rule.
        val onOpenRecord = remember(onOpen, record) { { onOpen(record) } }
        val onShareRecord = remember(onShare, record) { { onShare(record) } }
        val onRetryRecord = remember(onRetry, record) { { onRetry(record) } }
        val onDeleteRecord = remember(onDelete, record) { { onDelete(record) } }
        HistoryRow(
            record = record,
            onOpen = onOpenRecord,
            onShare = onShareRecord,
            onRetry = onRetryRecord,
            onDelete = onDeleteRecord
        )
    }
}
