/*
 * Builds sanitized JSON event bodies and posts them over HTTP to a configured endpoint. Each
 * public event method goes through send, which starts a coroutine on the IO dispatcher, reads the
 * current settings once and posts only if diagnostics are enabled. appCrash instead uses
 * sendBlocking on the calling thread, with a bounded settings read and a shorter network timeout.
 * body builds the allowlisted fields, passing most values through a character filter and a length
 * cap, and post enforces a byte limit before it connects. classify maps a throwable's message to a
 * TelemetryError by matching substrings.
 */
package com.renravo.easyviddownloader.data.diagnostics

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.renravo.easyviddownloader.BuildConfig
import com.renravo.easyviddownloader.data.db.Provider
import com.renravo.easyviddownloader.data.settings.SettingsRepository
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Telemetry client.
 *
 * Posts a fixed set of sanitized fields as a small JSON object to [endpoint]:
 *
 *      event, device_id, app_version, device_model, android_version,
 *      engine_version, provider, error_category, error_message, crash_class,
 *      event_data (download_type, duration_ms)
 *
 * `device_id` is the per-install SSAID, stripped to alphanumerics and dashes.
 * Interactive events are sent only when diagnostics are enabled in the settings.
 *
 * Best-effort and silent: a short timeout and no retry or batch queue. Uncaught-crash
 * telemetry is the only synchronous path, and it also re-checks the diagnostics setting.
 */
class Telemetry(
    appContext: Context,
    private val settingsRepository: SettingsRepository,
    private val scope: CoroutineScope,
    private val endpoint: String = "https://android-telemetry.example/telemetry",
) {
    /**
     * A blank endpoint makes every send path a no-op, and sendTestEvent then returns false without
     * touching the network.
     */
    private val configured = endpoint.isNotBlank()

    /** Stable-ish random install id (SSAID), not the raw Build serial. */
    private val deviceId: String? = runCatching {
        // If the resolver throws, or the value is empty after filtering, deviceId is null and body
        // leaves out device_id. For example, "ab:cd" becomes "abcd".
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf(String::isNotBlank)
            ?.replace(Regex("[^a-zA-Z0-9-]"), "")
            ?.take(64)
            ?.takeIf(String::isNotBlank)
    }.getOrNull()

    fun appStarted() = send(TelemetryEvent.APP_STARTED)

    /**
     * Uncaught crash - sends a sanitized crash class synchronously (no scope here),
     * after re-checking the diagnostics setting.
     */
    fun appCrash(error: Throwable) {
        // Unlike send, this starts no coroutine, so the report is posted before this call returns.
        if (!configured) return
        sendBlocking(
            body(
                TelemetryEvent.APP_CRASH,
                TelemetryError(TelemetryCategory.CRASH, TelemetryCode.UNCAUGHT_EXCEPTION),
                crashClass = error.javaClass.name,
            ),
        )
    }

    fun downloadStarted(provider: Provider) = send(TelemetryEvent.DOWNLOAD_STARTED, provider)

    /** Reports the download type (video/audio) and, when within a day, the duration. */
    fun downloadCompleted(provider: Provider, durationMs: Long, audioOnly: Boolean) = send(
        TelemetryEvent.DOWNLOAD_COMPLETED,
        provider,
        eventData = buildMap {
            put("download_type", if (audioOnly) "audio" else "video")
            // Negative durations and durations over one day are dropped, but download_type is
            // still sent. For example, 90_000 is kept, while -1 and 86_400_001 are left out.
            if (durationMs in 0L..MAX_DURATION_MS) put("duration_ms", durationMs)
        },
    )

    fun downloadFailed(provider: Provider, error: TelemetryError) =
        send(TelemetryEvent.DOWNLOAD_FAILED, provider, error)

    /** Carries the resulting engine version. */
    fun engineUpdated(engineVersion: String?) =
        send(TelemetryEvent.ENGINE_UPDATED, engineVersion = engineVersion)

    fun engineError() = send(
        TelemetryEvent.ENGINE_ERROR,
        error = TelemetryError(TelemetryCategory.UNKNOWN, TelemetryCode.ENGINE_UPDATE_FAILED),
    )

    /** Sends one test event regardless of the diagnostics setting. */
    suspend fun sendTestEvent(): Boolean = configured && post(body(TelemetryEvent.TEST_EVENT))

    private fun send(
        event: TelemetryEvent,
        provider: Provider? = null,
        error: TelemetryError? = null,
        engineVersion: String? = null,
        eventData: Map<String, Any>? = null,
    ) {
        if (!configured) return
        // Re-check the diagnostics setting just before sending.
        scope.launch(Dispatchers.IO) {
            // Any exception from the settings flow counts as disabled. first() takes the current
            // value and completes, so the coroutine does not keep collecting.
            val enabled = runCatching { settingsRepository.settings.first().diagnosticsEnabled }
                .getOrDefault(false)
            if (!enabled) return@launch
            // The body is built inside the coroutine, so the device and version fields are read on
            // the IO thread at send time.
            post(body(event, error, engineVersion, eventData, provider))
        }
    }

    /** Synchronous, opt-out-checked send for the uncaught-crash path (no scope). */
    private fun sendBlocking(json: String) {
        // The settings read is capped at SETTINGS_READ_MS. A timeout returns null, and getOrNull
        // turns any exception into null, so both fail the != true test and skip the send.
        if (runCatching { runBlocking { withTimeoutOrNull(SETTINGS_READ_MS) { settingsRepository.settings.first().diagnosticsEnabled } } }
                .getOrNull() != true
        ) {
            return
        }
        // post already catches Exception, and this extra runCatching keeps anything else thrown
        // here out of the crash path.
        runCatching { post(json, CRASH_TIMEOUT_MS) }
    }

    /** Builds the raw JSON body with the fixed allowlisted fields only. */
    private fun body(
        event: TelemetryEvent,
        error: TelemetryError? = null,
        engineVersion: String? = null,
        eventData: Map<String, Any>? = null,
        provider: Provider? = null,
        crashClass: String? = null,
    ): String {
        val fields = buildList {
            add(quoted("event", event.wire))
            // Fields go out in a fixed order, and null ones are left out rather than sent as null,
            // so the smallest body is just the event field.
            deviceId?.let { add(quoted("device_id", it)) }
            appVersion()?.let { add(quoted("app_version", it)) }
            deviceModel()?.let { add(quoted("device_model", it)) }
            androidVersion()?.let { add(quoted("android_version", it)) }
            // engine_version goes through version(), so a leading fixed prefix is removed and
            // disallowed characters become dashes.
            engineVersion?.let { version(it)?.let { v -> add(quoted("engine_version", v)) } }
            provider?.let { add(quoted("provider", it.name.lowercase())) }
            error?.let {
                add(quoted("error_category", it.category.wire))
                add(quoted("error_message", it.code.wire))
            }
            // Only characters valid in JVM class names are kept, up to 120 of them. For example,
            // "java.lang.IllegalStateException" passes unchanged.
            crashClass?.replace(Regex("[^A-Za-z0-9._$]"), "")?.take(120)?.takeIf(String::isNotBlank)
                ?.let { add(quoted("crash_class", it)) }
            // Number values are written bare, so duration_ms stays a JSON number, and any other
            // value becomes a quoted string. A null or empty map leaves out event_data entirely.
            eventData?.takeIf(Map<String, Any>::isNotEmpty)?.let { values ->
                val json = values.entries.joinToString(",", "{", "}") { (key, value) ->
                    if (value is Number) "\"$key\":$value" else quoted(key, value.toString())
                }
                add("\"event_data\":$json")
            }
        }
        return fields.joinToString(",", "{", "}")
    }

    /**
     * The value is inserted as-is, so the filters in body and the helper methods decide which
     * characters reach the JSON.
     */
    private fun quoted(key: String, value: String): String = "\"$key\":\"$value\""

    private fun post(json: String, timeoutMs: Int = TIMEOUT_MS): Boolean {
        val data = json.toByteArray(Charsets.UTF_8)
        // The size is counted in UTF-8 bytes, not characters, and an oversized body is dropped
        // before any connection is opened.
        if (data.size > MAX_BODY_BYTES) {
            Log.w(TAG, "event dropped, ${data.size} bytes exceeds the Worker cap")
            return false
        }
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                doOutput = true
                // Fixed-length streaming sets Content-Length from data.size, so the body is not
                // buffered in memory first.
                setFixedLengthStreamingMode(data.size)
            }
            connection.outputStream.use { it.write(data) }
            // responseCode blocks until the server replies or readTimeout runs out. Only a 2xx
            // code counts as delivered, and other codes are not retried.
            val code = connection.responseCode
            val accepted = code in 200..299
            if (accepted) Log.i(TAG, "accepted: HTTP $code for $json")
            else Log.w(TAG, "rejected: HTTP $code for $json")
            accepted
        } catch (e: IOException) {
            Log.d(TAG, "telemetry unreachable: ${e.message}")
            false
        } catch (e: Exception) {
            Log.d(TAG, "telemetry failed: ${e.message}")
            false
        } finally {
            // This runs on success and on failure. connection is still null if opening or the cast
            // threw, so the safe call skips disconnect.
            connection?.disconnect()
        }
    }

    private fun appVersion(): String? = version(BuildConfig.VERSION_NAME)

    /**
     * For example, " 1.2.3 beta" is trimmed and becomes "1.2.3-beta".
     */
    private fun version(raw: String?): String? = raw?.removePrefix("yt-dlp ")?.trim()
        ?.replace(Regex("[^a-zA-Z0-9._+-]"), "-")?.take(64)?.takeIf(String::isNotBlank)

    /**
     * Spaces, dots and parentheses are kept, any other disallowed character becomes a dash, and
     * the result is cut to 80 characters.
     */
    private fun deviceModel(): String? =
        "${Build.MANUFACTURER} ${Build.MODEL}".replace(Regex("[^a-zA-Z0-9 ._()+-]"), "-")
            .trim().take(80).takeIf(String::isNotBlank)

    /**
     * For example, release "14" on SDK 34 gives "14 API 34".
     */
    private fun androidVersion(): String? =
        "${Build.VERSION.RELEASE} API ${Build.VERSION.SDK_INT}"
            .replace(Regex("[^a-zA-Z0-9._ -]"), "-").trim().take(40).takeIf(String::isNotBlank)

    companion object {
        private const val TIMEOUT_MS = 10_000
        private const val CRASH_TIMEOUT_MS = 2_500
        private const val SETTINGS_READ_MS = 500L
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86_400_000.
        private const val MAX_DURATION_MS = 24L * 60L * 60L * 1000L
        private const val MAX_BODY_BYTES = 8 * 1024
        private const val TAG = "EasyVidTelemetry"

        // The first matching branch wins, so the order settles overlaps: "Connection timed out"
        // reaches the timeout check before "Connection" and gives NETWORK_TIMEOUT. A null
        // throwable or null message gives UNKNOWN_ERROR. Every check ignores case.
        fun classify(t: Throwable?): TelemetryError {
            val msg = t?.message?.trim().orEmpty()
            return when {
                msg.contains("cancel", true) ->
                    TelemetryError(TelemetryCategory.CANCELLED, TelemetryCode.DOWNLOAD_CANCELLED)
                // "private" matches anywhere in the message, so any message containing that word
                // is classed as AUTHENTICATION.
                msg.contains("login", true) || msg.contains("cookies", true) ||
                    msg.contains("Sign in", true) || msg.contains("private", true) ->
                    TelemetryError(TelemetryCategory.AUTHENTICATION, TelemetryCode.AUTHENTICATION_REQUIRED)
                msg.contains("Unsupported URL", true) ->
                    TelemetryError(TelemetryCategory.UNSUPPORTED, TelemetryCode.UNSUPPORTED_URL)
                // "No video formats" is caught here before the broader "No video" check in the
                // extractor branch.
                msg.contains("Requested format", true) || msg.contains("No video formats", true) ->
                    TelemetryError(TelemetryCategory.FORMAT, TelemetryCode.FORMAT_UNAVAILABLE)
                msg.contains("No space", true) || msg.contains("ENOSPC", true) ->
                    TelemetryError(TelemetryCategory.STORAGE, TelemetryCode.STORAGE_FULL)
                msg.contains("File name too long", true) || msg.contains("EROFS", true) ||
                    msg.contains("not writable", true) ->
                    TelemetryError(TelemetryCategory.STORAGE, TelemetryCode.STORAGE_UNAVAILABLE)
                msg.contains("Permission denied", true) || msg.contains("EACCES", true) ->
                    TelemetryError(TelemetryCategory.PERMISSION, TelemetryCode.PERMISSION_DENIED)
                msg.contains("timed out", true) || msg.contains("timeout", true) ->
                    TelemetryError(TelemetryCategory.NETWORK, TelemetryCode.NETWORK_TIMEOUT)
                // "403" and "404" match anywhere in the message text, not only as status codes.
                msg.contains("HTTP Error", true) || msg.contains("403", true) || msg.contains("404", true) ->
                    TelemetryError(TelemetryCategory.NETWORK, TelemetryCode.HTTP_ERROR)
                msg.contains("Unable to download", true) || msg.contains("Connection", true) ||
                    msg.contains("resolve host", true) ->
                    TelemetryError(TelemetryCategory.NETWORK, TelemetryCode.CONNECTION_FAILED)
                msg.contains("Unable to extract", true) || msg.contains("No video", true) ->
                    TelemetryError(TelemetryCategory.EXTRACTOR, TelemetryCode.EXTRACTOR_FAILED)
                else ->
                    TelemetryError(TelemetryCategory.UNKNOWN, TelemetryCode.UNKNOWN_ERROR)
            }
        }
    }
}
