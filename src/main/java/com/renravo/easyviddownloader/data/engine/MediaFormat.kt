package com.renravo.easyviddownloader.data.engine

/** A selectable download format offered to the user. */
data class MediaFormat(
    /** Format id. */
    val formatId: String,
    /** Format selector expression. */
    val selector: String,
    /** Short display label. */
    val label: String,
    /** Human-readable detail text. */
    val detail: String,
    /** Video height in pixels. */
    val height: Int,
    /** Size in bytes, when known. */
    val filesizeBytes: Long?,
    /** True for audio-only formats. */
    val isAudioOnly: Boolean,
)
