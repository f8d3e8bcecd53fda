/*
 * A probe moves from Idle to Running and ends as Success, carrying the parsed summary and its
 * timing, or as Failed with a message.
 */
package com.renravo.easyviddownloader.data.engine

/**
 * State of a media probe.
 */
sealed interface ProbeState {
    data object Idle : ProbeState
    data object Running : ProbeState
    data class Success(
        val title: String,
        val uploader: String,
        val durationSeconds: Int,
        val formatCount: Int,
        val jsonChars: Int,
        val elapsedMillis: Long,
    ) : ProbeState
    data class Failed(val message: String) : ProbeState
}
