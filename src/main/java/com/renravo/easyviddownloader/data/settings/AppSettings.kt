package com.renravo.easyviddownloader.data.settings

/**
 * All user preferences. Pure data — no Android types,
 * no Provider-keyed state.
 */
data class AppSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val dynamicColor: Boolean = false,
    val amoledDark: Boolean = false,

    /** Chosen save directory URI, or null for the default location. */
    val saveTreeUri: String? = null,
    /** Human-readable label of the chosen save location. */
    val saveLocationLabel: String? = null,

    val defaultFormat: FormatPreference = FormatPreference.BEST_MP4,
    val filenameTemplate: String = DEFAULT_FILENAME_TEMPLATE,

    val maxConcurrent: Int = 2,
    val wifiOnly: Boolean = false,

    val embedThumbnail: Boolean = false,
    val embedSubtitles: Boolean = false,
    val embedMetadata: Boolean = false,

    val diagnosticsEnabled: Boolean = true,
    val installId: String = "",
) {
    /**
     * Reads only saveLocationLabel. A stored URI with no label still shows the default folder.
     */
    val saveLocationDisplay: String
        get() = saveLocationLabel ?: "Download/EasyVidDownloader"

    companion object {
        /**
         * A yt-dlp output template. "%(title).80s" keeps at most 80 characters of the title.
         */
        const val DEFAULT_FILENAME_TEMPLATE = "%(title).80s.%(ext)s"

        /**
         * The first preset equals DEFAULT_FILENAME_TEMPLATE.
         */
        val FILENAME_PRESETS = listOf(
            "%(title).80s.%(ext)s",
            "%(uploader)s - %(title).60s.%(ext)s",
            "%(upload_date)s - %(title).60s.%(ext)s",
            "%(id)s.%(ext)s",
        )
    }
}
