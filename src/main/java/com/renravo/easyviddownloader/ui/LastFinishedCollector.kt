/*
 * Turns each list of download records into one optional finished record for the downstream
 * collector.
 */
package com.renravo.easyviddownloader.ui

import com.renravo.easyviddownloader.data.db.DownloadRecord
import com.renravo.easyviddownloader.data.db.DownloadStatus

import kotlinx.coroutines.flow.FlowCollector

/** Emits the first record that reached a terminal status, or null if there is none. */
class LastFinishedCollector(
    private val downstream: FlowCollector<DownloadRecord?>,
) : FlowCollector<List<DownloadRecord>> {
    override suspend fun emit(value: List<DownloadRecord>) {
        // Every list yields exactly one emission, null included; if a list holds FAILED then
        // COMPLETED records, the FAILED one is sent because list order decides.
        downstream.emit(
            value.firstOrNull { record ->
                record.status == DownloadStatus.COMPLETED ||
                    record.status == DownloadStatus.FAILED ||
                    record.status == DownloadStatus.CANCELLED
            }
        )
    }
}
