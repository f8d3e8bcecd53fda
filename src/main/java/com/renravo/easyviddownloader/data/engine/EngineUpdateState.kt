/*
 * An update starts Idle and goes to Running, then ends as Done or Failed with message text.
 */
package com.renravo.easyviddownloader.data.engine

/** State of an engine (yt-dlp) update. */
sealed interface EngineUpdateState {
    data object Idle : EngineUpdateState
    data object Running : EngineUpdateState
    data class Done(val message: String) : EngineUpdateState
    data class Failed(val message: String) : EngineUpdateState
}
