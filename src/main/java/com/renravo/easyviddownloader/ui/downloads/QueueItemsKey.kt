/*
 * Turns a per-record key function into an index-based one by resolving each index through items.
 */
package com.renravo.easyviddownloader.ui.downloads

import com.renravo.easyviddownloader.data.db.DownloadRecord

private class QueueItemsKey(
    private val key: (DownloadRecord) -> Any?,
    private val items: List<DownloadRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
