package com.renravo.easyviddownloader.data.diagnostics

/**
 * A telemetry error, reduced to a category and a code.
 *
 * Deliberately no message field: there is nowhere to put a URL, a path or an account.
 */
data class TelemetryError(val category: TelemetryCategory, val code: TelemetryCode)
