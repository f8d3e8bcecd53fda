package com.renravo.easyviddownloader.data.settings

/**
 * Stored download format choice. AppSettings defaults to BEST_MP4.
 */
enum class FormatPreference {
    /** The default choice. */
    BEST_MP4,
    BEST_ANY,
    ASK,
}
