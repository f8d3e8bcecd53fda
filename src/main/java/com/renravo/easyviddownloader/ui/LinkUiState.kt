/*
 * Starts as an empty URL with no provider and no clipboard suggestion; copies change single
 * fields.
 */
package com.renravo.easyviddownloader.ui

import com.renravo.easyviddownloader.data.provider.ProviderInfo

data class LinkUiState(
    val url: String = "",
    val provider: ProviderInfo? = null,
    /** Link suggested from the clipboard, if any. */
    val clipboardSuggestion: String? = null,
)
