package com.renravo.easyviddownloader.data.diagnostics

/**
 * The specific, enumerated reason within a [TelemetryCategory].
 *
 * `wire` is the string form of each value.
 */
enum class TelemetryCode(val wire: String) {
    /**
     * Codes are not bound to a category here, so TelemetryError accepts any pairing, such as
     * STORAGE with NETWORK_TIMEOUT.
     */
    NETWORK_TIMEOUT("network_timeout"),
    CONNECTION_FAILED("connection_failed"),
    HTTP_ERROR("http_error"),
    AUTHENTICATION_REQUIRED("authentication_required"),
    UNSUPPORTED_URL("unsupported_url"),
    EXTRACTOR_FAILED("extractor_failed"),
    FORMAT_UNAVAILABLE("format_unavailable"),
    STORAGE_UNAVAILABLE("storage_unavailable"),
    STORAGE_FULL("storage_full"),
    PERMISSION_DENIED("permission_denied"),
    DOWNLOAD_CANCELLED("download_cancelled"),
    ENGINE_UPDATE_FAILED("engine_update_failed"),
    UNCAUGHT_EXCEPTION("uncaught_exception"),
    UNKNOWN_ERROR("unknown_error"),
}
