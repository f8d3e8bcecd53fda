/*
 * Records uncaught exceptions as text files in a "logs" folder under the app cache, keeping only
 * the five newest. It also builds a plain-text report from several parts: build and device
 * details, a settings summary supplied by the caller, every stored crash file, and filtered recent
 * logcat lines. Crashes are captured only after installCrashHandler runs, and the previously
 * installed handler still receives each error. writeReport overwrites one fixed file in the same
 * folder, and clearLogs deletes the whole folder, report included.
 */
package com.renravo.easyviddownloader.data.diagnostics

import android.content.Context
import android.os.Build
import android.util.Log
import com.renravo.easyviddownloader.BuildConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * On-device diagnostics.
 *
 * Captures uncaught crashes into little text files, and assembles a diagnostic report for
 * manual sharing.
 */
class Diagnostics(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Calls mkdirs on every access, so the folder exists again after clearLogs has deleted it.
     */
    private val logDir: File
        get() = File(appContext.cacheDir, "logs").apply { mkdirs() }

    /** Installs an uncaught-exception handler that records the crash, then chains to the default. */
    fun installCrashHandler(onCrash: (Throwable) -> Unit = {}) {
        // Captured before replacement so each crash is still forwarded to it; if none was set,
        // nothing runs after recording.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { writeCrash(thread, error) }
            runCatching { onCrash(error) }
            previous?.uncaughtException(thread, error)
        }
    }

    private fun writeCrash(thread: Thread, error: Throwable) {
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
        val body = buildString {
            appendLine("time    ${timestamp()}")
            appendLine("thread  ${thread.name}")
            appendLine("version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            appendLine(
                "device  ${Build.MANUFACTURER} ${Build.MODEL}, " +
                    "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            )
            appendLine()
            append(trace)
        }
        // The name uses milliseconds, so two crashes in the same millisecond share one file and
        // the later write replaces the earlier.
        File(logDir, "crash-${System.currentTimeMillis()}.txt").writeText(body)
        Log.e(TAG, "crash recorded", error)
        trimOldCrashes()
    }

    private fun trimOldCrashes() {
        // crashFiles lists newest first, so dropping five leaves the five newest in place; with
        // seven files, the two oldest are deleted.
        crashFiles().drop(MAX_CRASH_FILES).forEach { it.delete() }
    }

    /**
     * The "crash-" prefix keeps the report file out of this list, and a null from listFiles
     * becomes an empty list.
     */
    private fun crashFiles(): List<File> =
        logDir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("crash-") }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()

    /** True when at least one crash file is waiting to be reported. */
    fun hasCrashes(): Boolean = crashFiles().isNotEmpty()

    /** Builds the report; returns the file to share. */
    fun writeReport(engineVersion: String?, settingsSummary: String): File {
        val crashes = crashFiles()

        val report = buildString {
            appendLine("EasyVidDownloader error log")
            appendLine("generated  ${timestamp()}")
            appendLine()
            appendLine("app        ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}), ${BuildConfig.BUILD_TYPE}")
            appendLine("engine     yt-dlp ${engineVersion ?: "unknown"}")
            appendLine("device     ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("android    ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("abi        ${Build.SUPPORTED_ABIS.joinToString()}")
            appendLine()
            appendLine("-- settings --")
            appendLine(settingsSummary)
            appendLine()

            appendLine("-- crashes (${crashes.size}) --")
            if (crashes.isEmpty()) {
                appendLine("none recorded")
            } else {
                crashes.forEach { crash ->
                    appendLine("### ${crash.name}")
                    // A file that cannot be read adds an error line instead of aborting the whole
                    // report.
                    appendLine(runCatching { crash.readText() }.getOrElse { "unreadable: $it" })
                }
            }
            appendLine()

            appendLine("-- recent log --")
            appendLine(recentLogcat())
        }

        // One stable file, overwritten on every report.
        val file = File(logDir, "easyviddownloader-log.txt")
        file.writeText(report)
        return file
    }

    /**
     * Reads at most 2000 recent logcat lines at Info level and above, keeps those containing any
     * tag in INTERESTING_TAGS, and returns the last 300. If logcat cannot run, it returns a
     * one-line note instead of throwing.
     */
    private fun recentLogcat(): String = runCatching {
        val process = Runtime.getRuntime()
            .exec(arrayOf("logcat", "-d", "-t", LOGCAT_LINES.toString(), "*:I"))
        val all = process.inputStream.bufferedReader().use { it.readText() }
        val interesting = all.lineSequence()
            .filter { line -> INTERESTING_TAGS.any { line.contains(it) } }
            .toList()
        interesting.takeLast(LOGCAT_KEEP).joinToString("\n").ifBlank { "no matching lines" }
    }.getOrElse { "logcat unavailable: ${it.message}" }

    /** Deletes every crash file and the last report. */
    fun clearLogs(): Boolean = logDir.deleteRecursively()

    /**
     * A new formatter is built on each call, so no formatter instance is shared between the crash
     * thread and report callers.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    companion object {
        const val FILE_PROVIDER_AUTHORITY = "com.renravo.easyviddownloader.fileprovider"

        private const val TAG = "EasyVidDiag"
        private const val MAX_CRASH_FILES = 5
        private const val LOGCAT_LINES = 2000
        private const val LOGCAT_KEEP = 300

        private val INTERESTING_TAGS = listOf(
            "EasyVidEngine", "EasyVidDownload", "EasyVidDiag", "easyviddownloader", "AndroidRuntime",
        )
    }
}
