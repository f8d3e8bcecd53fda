/*
 * A key function that ignores its argument and returns null for every item.
 */
package com.renravo.easyviddownloader.ui.downloads

private object HistoryItemsDefaultKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
