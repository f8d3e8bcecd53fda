package com.renravo.easyviddownloader.data.engine

import android.content.Context
import android.util.Log
import com.renravo.easyviddownloader.data.diagnostics.Telemetry
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import kotlin.math.min

/**
 * Wraps the [YoutubeDL] / [FFmpeg] engine and exposes its state as flows.
 *
 * Contract:
 *   - [initialize] is idempotent and cheap when already done.
 *   - [probe] NEVER throws. It logs whatever happened and surfaces it through
 *     [probeState].
 *   - All log lines carry the [TAG] prefix so a single
 *     `adb logcat -s EasyVidEngine:I AndroidRuntime:E` captures the full story.
 */
class EngineRepository(
    context: Context,
    private val telemetry: Telemetry,
) {

    // Application context, so no Activity is ever held by the engine.
    private val appContext: Context = context.applicationContext

    private val _engineState = MutableStateFlow<EngineState>(EngineState.Idle)
    val engineState: StateFlow<EngineState> = _engineState.asStateFlow()

    private val _probeState = MutableStateFlow<ProbeState>(ProbeState.Idle)
    val probeState: StateFlow<ProbeState> = _probeState.asStateFlow()

    private val _updateState = MutableStateFlow<EngineUpdateState>(EngineUpdateState.Idle)
    val updateState: StateFlow<EngineUpdateState> = _updateState.asStateFlow()

    /**
     * Unpack the bundled yt-dlp + ffmpeg binaries. Safe to call repeatedly and
     * from any thread; does the work on IO.
     */
    suspend fun initialize() {
        // Only Ready returns early; a call while Initializing or after Failed runs init again.
        if (_engineState.value is EngineState.Ready) return
        _engineState.value = EngineState.Initializing

        withContext(Dispatchers.IO) {
            try {
                YoutubeDL.getInstance().init(appContext)
                FFmpeg.getInstance().init(appContext)

                val version = readVersion()
                Log.i(TAG, "engine ready, yt-dlp version = $version")
                _engineState.value = EngineState.Ready(version = version)
            } catch (t: Throwable) {
                Log.e(TAG, "engine init FAILED", t)
                // Errors end up in engineState instead of propagating, so callers of initialize
                // never see an exception.
                _engineState.value = EngineState.Failed(describe(t))
            }
        }
    }

    private fun readVersion(): String? {
        // Prefer versionName(); fall back to version() only when it yields
        // nothing. A leading "yt-dlp" is stripped; an empty result is null.
        val raw = runCatching { YoutubeDL.getInstance().versionName(appContext) }.getOrNull()
            ?: runCatching { YoutubeDL.getInstance().version(appContext) }.getOrNull()
        return raw?.removePrefix("yt-dlp")?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Update the bundled yt-dlp binary via the library's `updateYoutubeDL`
     * and report the outcome through [updateState]. Does nothing while an
     * update is already running; a thrown exception is surfaced as
     * [EngineUpdateState.Failed].
     */
    suspend fun updateEngine() {
        // A second call while Running returns at once instead of starting another update.
        if (_updateState.value is EngineUpdateState.Running) return
        _updateState.value = EngineUpdateState.Running

        withContext(Dispatchers.IO) {
            try {
                // updateYoutubeDL returns an UpdateStatus, not the version
                // string, so the version is read again after the update.
                val status = YoutubeDL.getInstance().updateYoutubeDL(appContext)
                val newVersion = readVersion()
                // A successful update also moves the engine to Ready with the freshly read
                // version, whatever state it was in before.
                _engineState.value = EngineState.Ready(version = newVersion)
                val version = newVersion ?: "unknown version"
                // A null status or any name other than the two listed falls through to the generic
                // message.
                val message = when (status?.name) {
                    "DONE" -> "Updated to $version"
                    "ALREADY_UP_TO_DATE" -> "Already up to date ($version)"
                    else -> "Update finished ($version)"
                }
                _updateState.value = EngineUpdateState.Done(message = message)
                Log.i(TAG, "engine update: ${status?.name}, version=$newVersion")
                telemetry.engineUpdated(newVersion)
            } catch (t: Throwable) {
                Log.e(TAG, "engine update FAILED", t)
                _updateState.value = EngineUpdateState.Failed(describe(t))
                telemetry.engineError()
            }
        }
    }

    /** Clear a finished [EngineUpdateState] so the UI returns to [EngineUpdateState.Idle]. */
    fun clearUpdateState() {
        _updateState.value = EngineUpdateState.Idle
    }

    /**
     * Surface a refusal to update (e.g. "can't update while a download is
     * running") through the normal [updateState] channel.
     */
    fun reportUpdateBlocked(reason: String) {
        _updateState.value = EngineUpdateState.Failed(reason)
    }

    /**
     * Fetch the full metadata for [url] (`yt-dlp --dump-json`) and map it
     * onto [MediaInfo]. Fails when the engine is not ready yet.
     */
    suspend fun fetchInfo(url: String): Result<MediaInfo> = withContext(Dispatchers.IO) {
        // Checked before any engine call, so a not-ready engine fails fast without running yt-dlp.
        if (_engineState.value !is EngineState.Ready) {
            return@withContext Result.failure(
                IllegalStateException("The engine is still starting up."),
            )
        }
        try {
            val request = YoutubeDLRequest(url)
                .addOption("--dump-json")
                .addOption("--no-playlist")
                // --no-update: keeps yt-dlp from trying to update itself.
                .addOption("--no-update")
            val response = YoutubeDL.getInstance().execute(request)
            val json = response.out.trim()
            // Thrown inside the try, so an empty stdout becomes a Result.failure that carries the
            // exit code.
            if (json.isEmpty()) {
                throw IllegalStateException(
                    "yt-dlp exited ${response.exitCode} without returning metadata.",
                )
            }
            val info = MediaInfo.parse(url, json)
            Log.i(
                TAG,
                "info for $url: ${info.formats.size} formats in ${response.elapsedTime} ms",
            )
            Result.success(info)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Smoke test: ask the engine to dump metadata for [url] without
     * downloading anything (`yt-dlp --dump-json`, which implies `--simulate`),
     * logging whatever happens.
     */
    suspend fun probe(url: String = DEFAULT_PROBE_URL) {
        val engine = _engineState.value
        // probe does not start the engine itself; it reports the init failure message if there is
        // one, otherwise that startup is still in progress.
        if (engine !is EngineState.Ready) {
            _probeState.value = ProbeState.Failed(
                message = (engine as? EngineState.Failed)?.message
                    ?: "Engine is still starting up.",
            )
            return
        }

        // Running is set only after the readiness check, so a rejected probe goes straight from
        // its previous state to Failed.
        _probeState.value = ProbeState.Running
        withContext(Dispatchers.IO) {
            try {
                Log.i(TAG, "probe start: $url")
                // --no-playlist: only the single item the URL points at.
                val request = YoutubeDLRequest(url)
                    .addOption("--dump-json")
                    .addOption("--no-playlist")

                val response = YoutubeDL.getInstance().execute(request)

                val json = response.out.trim()
                // err may carry progress/warnings even on success; non-empty is
                // expected and not by itself a failure signal.

                Log.i(
                    TAG,
                    "probe exit=${response.exitCode} in ${response.elapsedTime} ms, " +
                        "${json.length} chars of JSON",
                )
                if (response.err.isNotBlank()) Log.w(TAG, "probe stderr: ${response.err.trim()}")

                if (json.isEmpty()) {
                    _probeState.value = ProbeState.Failed(
                        message = "yt-dlp exited ${response.exitCode} with no JSON on stdout.",
                    )
                    // Leaves only the IO block; probeState stays Failed and nothing is logged or
                    // summarized.
                    return@withContext
                }

                logJson(json)
                // summarize catches its own errors and returns Failed, so a parse problem never
                // reaches the outer catch.
                _probeState.value = summarize(json, response.elapsedTime)
            } catch (t: Throwable) {
                Log.e(TAG, "probe FAILED", t)
                _probeState.value = ProbeState.Failed(
                    message = describe(t),
                )
            }
        }
    }

    /** Log the full JSON verbatim, chunked to stay under Logcat's line limit. */
    private fun logJson(json: String) {
        // Ceiling division, so a partial tail still gets its own chunk: 6500 chars with CHUNK 3000
        // gives 3 chunks, and an empty string gives 0.
        val chunks = (json.length + CHUNK - 1) / CHUNK
        Log.i(TAG, "---- BEGIN dump-json ($chunks chunks) ----")
        for (i in 0 until chunks) {
            val start = i * CHUNK
            // min keeps the last chunk inside the string: for 6500 chars the third chunk is 6000
            // until 6500, only 500 chars.
            val end = min(start + CHUNK, json.length)
            Log.i(TAG, "[${i + 1}/$chunks] ${json.substring(start, end)}")
        }
        Log.i(TAG, "---- END dump-json ----")
    }

    /** A short, human-facing digest. yt-dlp emits ONE JSON object per line. */
    private fun summarize(json: String, elapsedMillis: Long): ProbeState =
        try {
            // Take the first non-blank line.
            val firstLine = json.lineSequence().first { it.isNotBlank() }
            // json is trimmed and non-empty here, so a non-blank first line always exists.
            val obj = JSONObject(firstLine)
            ProbeState.Success(
                title = obj.optString("title").ifBlank { "(no title)" },
                uploader = obj.optString("uploader").ifBlank { obj.optString("uploader_id") }
                    .ifBlank { "(unknown)" },
                durationSeconds = obj.optInt("duration", 0),
                formatCount = obj.optJSONArray("formats")?.length() ?: 0,
                jsonChars = json.length,
                elapsedMillis = elapsedMillis,
            )
        } catch (t: Throwable) {
            Log.e(TAG, "got output but could not parse it as JSON", t)
            ProbeState.Failed(
                message = "Engine returned output that did not parse as JSON: ${describe(t)}",
            )
        }

    private fun describe(t: Throwable): String =
        buildString {
            append(t.javaClass.simpleName)
            // A null, empty or whitespace-only message leaves just the class name; otherwise the
            // result reads like "IOException: timed out".
            t.message?.trim().takeUnless { it.isNullOrEmpty() }?.let { append(": ").append(it) }
        }

    companion object {
        const val TAG = "EasyVidEngine"

        /** The URL [probe] uses when no other is given. */
        const val DEFAULT_PROBE_URL =
            "https://x.com/example_user/status/1234567890123456789?s=20"

        private const val CHUNK = 3000
    }
}
