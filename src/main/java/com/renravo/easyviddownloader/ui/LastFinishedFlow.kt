/*
 * Wraps a flow of record lists so collectors get one optional finished record per list.
 */
package com.renravo.easyviddownloader.ui

import com.renravo.easyviddownloader.data.db.DownloadRecord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastFinishedFlow(
    private val source: Flow<List<DownloadRecord>>,
) : Flow<DownloadRecord?> {
    override suspend fun collect(collector: FlowCollector<DownloadRecord?>) {
        // Each collect subscribes to the source again with its own collector.
        source.collect(LastFinishedCollector(collector))
    }
}
