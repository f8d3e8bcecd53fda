/*
 * Models the format-picker sheet as hidden, loading a URL, showing fetched media info, or showing
 * an error message.
 */
package com.renravo.easyviddownloader.ui

import com.renravo.easyviddownloader.data.engine.MediaInfo

/** State of the format-picker sheet. */
sealed interface FormatSheetState {
    data object Hidden : FormatSheetState
    data class Loading(val url: String) : FormatSheetState
    data class Ready(val info: MediaInfo) : FormatSheetState
    data class Failed(val message: String) : FormatSheetState
}
