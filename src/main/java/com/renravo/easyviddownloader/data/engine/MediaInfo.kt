/*
 * Turns one yt-dlp JSON dump into a MediaInfo with formats ready for display. parse reads the root
 * object and fills the text fields, using fallbacks where values are blank. It then passes the
 * "formats" array to parseFormats, which drops entries that are not media and marks each remaining
 * entry as video or audio-only. For each, parseFormats builds a label, a detail string and a
 * yt-dlp selector, then returns the list sorted. shortCodec and humanBytes only shape the detail
 * string.
 */
package com.renravo.easyviddownloader.data.engine

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Media metadata parsed from yt-dlp JSON output.
 */
data class MediaInfo(
    val url: String,
    val title: String,
    val uploader: String,
    val durationSeconds: Int,
    val thumbnailUrl: String?,
    val formats: List<MediaFormat>,
) {

    companion object {
        /**
         * [BEST_MP4]: prefer MP4 video + M4A audio, fall back to best muxed MP4, then any.
         */
        const val BEST_MP4 = "bestvideo[ext=mp4]+bestaudio[ext=m4a]/best[ext=mp4]/best"

        /** [BEST_ANY]: bestvideo + bestaudio unconstrained, then best combined. */
        const val BEST_ANY = "bestvideo+bestaudio/best"

        /**
         * Throws if json has no non-blank line or that line is not a valid JSON object; uploader
         * falls back to uploader_id, then "(unknown)".
         */
        fun parse(url: String, json: String): MediaInfo {
            // The first non-blank line holds the JSON object.
            val root = JSONObject(json.lineSequence().first { it.isNotBlank() })

            // A missing or non-array "formats" key yields an empty format list rather than an
            // error.
            val rawFormats = root.optJSONArray("formats")
            val parsed = parseFormats(rawFormats)

            return MediaInfo(
                url = url,
                title = root.optString("title").ifBlank { "(untitled)" },
                uploader = root.optString("uploader").ifBlank {
                    root.optString("uploader_id").ifBlank { "(unknown)" }
                },
                durationSeconds = root.optInt("duration", 0),
                thumbnailUrl = root.optString("thumbnail").takeIf { it.isNotBlank() },
                formats = parsed,
            )
        }

        @Suppress("LongMethod")
        private fun parseFormats(array: JSONArray?): List<MediaFormat> {
            if (array == null) return emptyList()
            val out = ArrayList<MediaFormat>(array.length())
            val droppedIds = mutableListOf<String>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val formatId = obj.optString("format_id")
                // Entries without an id are skipped without logging, since the selector is built
                // from the id.
                if (formatId.isBlank()) continue
                val ext = obj.optString("ext").ifBlank { "?" }
                val note = obj.optString("format_note")

                // mhtml and storyboard entries are not media streams.
                if (ext == "mhtml") continue
                if (note.contains("storyboard", ignoreCase = true)) continue

                // The default covers a missing key and ifBlank covers an empty value, so both
                // become "none".
                val vcodec = obj.optString("vcodec", "none").ifBlank { "none" }
                val acodec = obj.optString("acodec", "none").ifBlank { "none" }
                val height = obj.optInt("height", 0)
                // Counts as audio even when acodec is "none"; e.g. id "hls-audio-128" with no
                // vcodec and no height becomes audio-only.
                val hasEffectiveAudio = obj.optDouble("abr", 0.0) > 0 ||
                    formatId.contains("audio", ignoreCase = true) ||
                    note.contains("audio", ignoreCase = true)
                // A positive height marks video even when vcodec reports "none".
                val hasVideo = vcodec != "none" || height > 0
                val hasAudio = acodec != "none" || hasEffectiveAudio
                // Formats with neither video nor audio are skipped and logged.
                if (!hasVideo && !hasAudio) {
                    droppedIds += formatId
                    continue
                }
                val audioOnly = !hasVideo
                val fps = obj.optInt("fps", 0)
                // The exact size wins; the approximate size is used only when the exact one is
                // missing or not positive, and null when both are.
                val sizeBytes = obj.optLong("filesize", 0L).takeIf { it > 0 }
                    ?: obj.optLong("filesize_approx", 0L).takeIf { it > 0 }
                val abr = obj.optDouble("abr", 0.0)

                val displayHeight = if (height > 0) "${height}p" else "Video"
                val compactInfo = buildList {
                    add(ext)
                    if (audioOnly) {
                        shortCodec(acodec)?.let { add(it) }
                        if (abr > 0) add("${abr.toInt()} kbps")
                    } else {
                        // Yields null when vcodec is "none" but height is set; filterNotNull below
                        // removes it.
                        add(shortCodec(vcodec))
                        if (fps > 0) add("${fps}fps")
                    }
                    sizeBytes?.let { add(humanBytes(it)) }
                    // Both-false entries were dropped above, so !hasAudio means video-only; the
                    // selector then becomes e.g. "137+bestaudio/137", falling back to the bare
                    // video.
                    if (!hasAudio) add("no audio - merged")
                }.filterNotNull().joinToString("  -  ")

                // Video-only formats get the best audio merged in.
                val selector = if (hasVideo && !hasAudio) "$formatId+bestaudio/$formatId"
                    else formatId

                out += MediaFormat(
                    formatId = formatId,
                    selector = selector,
                    label = if (audioOnly) "Audio only" else displayHeight,
                    detail = compactInfo,
                    height = height,
                    filesizeBytes = sizeBytes,
                    isAudioOnly = audioOnly,
                )
            }
            // One log line per parse lists every dropped id.
            if (droppedIds.isNotEmpty()) {
                Log.i(EngineRepository.TAG,
                    "skipped ${droppedIds.size} unusable formats: ${droppedIds.joinToString()}")
            }
            // Videos sort before audio-only (false < true), taller first, then larger; an unknown
            // size counts as 0, so it sorts last within its height.
            return out.sortedWith(
                compareBy<MediaFormat> { it.isAudioOnly }
                    .thenByDescending { it.height }
                    .thenByDescending { it.filesizeBytes ?: 0L },
            )
        }

        /**
         * Keeps the part before the first dot, so "avc1.640028" becomes "avc1" and then "H.264";
         * unmatched tokens such as "opus" are returned as they are.
         */
        private fun shortCodec(codec: String): String? {
            if (codec.isBlank() || codec == "none") return null
            val token = codec.substringBefore('.')
            return when {
                token.startsWith("avc") -> "H.264"
                token.startsWith("hev") || token.startsWith("hvc") -> "H.265"
                token.startsWith("av01") -> "AV1"
                token.startsWith("vp9") -> "VP9"
                token.startsWith("mp4a") -> "AAC"
                else -> token
            }
        }

        /**
         * Uses decimal units: 1_500_000 gives "1.5 MB" and 999 gives "999 B".
         */
        fun humanBytes(bytes: Long): String = when {
            bytes >= 1_000_000_000 -> "%.1f GB".format(bytes / 1_000_000_000.0)
            bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1_000_000.0)
            bytes >= 1_000 -> "%.0f kB".format(bytes / 1_000.0)
            else -> "$bytes B"
        }
    }
}
