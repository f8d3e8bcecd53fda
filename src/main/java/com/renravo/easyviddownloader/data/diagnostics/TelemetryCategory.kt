package com.renravo.easyviddownloader.data.diagnostics

/**
 * The broad class a [TelemetryError] falls into.
 *
 * Together with [TelemetryCode] this classifies an error. `wire` is the string form of each value.
 */
enum class TelemetryCategory(val wire: String) {
    /**
     * The wire string, not the constant name, is the string form; renaming a constant leaves it
     * unchanged.
     */
    NETWORK("network"),
    AUTHENTICATION("authentication"),
    UNSUPPORTED("unsupported"),
    STORAGE("storage"),
    CANCELLED("cancelled"),
    EXTRACTOR("extractor"),
    FORMAT("format"),
    PERMISSION("permission"),
    CRASH("crash"),
    UNKNOWN("unknown"),
}
