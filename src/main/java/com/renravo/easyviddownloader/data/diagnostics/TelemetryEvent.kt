package com.renravo.easyviddownloader.data.diagnostics

/**
 * The telemetry event taxonomy, a closed set.
 *
 * `wire` is the string form of each value.
 */
enum class TelemetryEvent(val wire: String) {
    /**
     * Each wire value is the lowercase snake_case constant name; new events should follow that
     * form.
     */
    APP_STARTED("app_started"),
    APP_CRASH("app_crash"),
    DOWNLOAD_STARTED("download_started"),
    DOWNLOAD_COMPLETED("download_completed"),
    DOWNLOAD_FAILED("download_failed"),
    ENGINE_UPDATED("engine_updated"),
    ENGINE_ERROR("engine_error"),
    TEST_EVENT("test_event"),
}
