/*
 * Stores and reads the app's user preferences through a Preferences DataStore. Every setter writes
 * one or two keys in its own edit transaction, and the settings flow maps each stored snapshot
 * into an AppSettings value. The read side fills in defaults for absent or unparseable entries and
 * clamps numbers, so setters and readers agree on the same ranges and fallbacks. The install id is
 * written only through ensureInstallId.
 */
package com.renravo.easyviddownloader.data.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** User preferences backed by Preferences DataStore. */
class SettingsRepository(private val context: Context) {

    /**
     * These key names are the on-disk identifiers, so renaming one leaves its stored value unread
     * and the reader falls back to that setting's default.
     */
    private object Keys {
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val DYNAMIC_COLOR = booleanPreferencesKey("dynamic_color")
        val AMOLED_DARK = booleanPreferencesKey("amoled_dark")
        val SAVE_TREE_URI = stringPreferencesKey("save_tree_uri")
        val SAVE_LOCATION_LABEL = stringPreferencesKey("save_location_label")
        val DEFAULT_FORMAT = stringPreferencesKey("default_format")
        val FILENAME_TEMPLATE = stringPreferencesKey("filename_template")
        val MAX_CONCURRENT = intPreferencesKey("max_concurrent")
        val WIFI_ONLY = booleanPreferencesKey("wifi_only")
        val EMBED_THUMBNAIL = booleanPreferencesKey("embed_thumbnail")
        val EMBED_SUBTITLES = booleanPreferencesKey("embed_subtitles")
        val EMBED_METADATA = booleanPreferencesKey("embed_metadata")
        val DIAGNOSTICS = booleanPreferencesKey("diagnostics_enabled")
        val INSTALL_ID = stringPreferencesKey("install_id")
    }

    /**
     * Each emission is built from the whole preference snapshot, with a fallback for each missing
     * or bad value. An enum name that no longer parses becomes SYSTEM or BEST_MP4, a blank
     * template becomes the default, and a count is clamped, so a stored 9 reads as 5 and an absent
     * one reads as 2. Diagnostics defaults to enabled, unlike the other flags.
     */
    val settings: Flow<AppSettings> =
        context.dataStore.data.map { p ->
            AppSettings(
                themeMode =
                    p[Keys.THEME_MODE]?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
                        ?: ThemeMode.SYSTEM,
                dynamicColor = p[Keys.DYNAMIC_COLOR] ?: false,
                amoledDark = p[Keys.AMOLED_DARK] ?: false,
                saveTreeUri = p[Keys.SAVE_TREE_URI],
                saveLocationLabel = p[Keys.SAVE_LOCATION_LABEL],
                defaultFormat =
                    p[Keys.DEFAULT_FORMAT]
                        ?.let { runCatching { FormatPreference.valueOf(it) }.getOrNull() }
                        ?: FormatPreference.BEST_MP4,
                filenameTemplate =
                    p[Keys.FILENAME_TEMPLATE]?.takeIf { it.isNotBlank() }
                        ?: AppSettings.DEFAULT_FILENAME_TEMPLATE,
                maxConcurrent = (p[Keys.MAX_CONCURRENT] ?: 2).coerceIn(1, 5),
                wifiOnly = p[Keys.WIFI_ONLY] ?: false,
                embedThumbnail = p[Keys.EMBED_THUMBNAIL] ?: false,
                embedSubtitles = p[Keys.EMBED_SUBTITLES] ?: false,
                embedMetadata = p[Keys.EMBED_METADATA] ?: false,
                diagnosticsEnabled = p[Keys.DIAGNOSTICS] ?: true,
                installId = p[Keys.INSTALL_ID] ?: "",
            )
        }

    /**
     * The enum constant's name is stored, and the reader parses it back with valueOf, so renaming
     * a constant resets the saved choice to SYSTEM.
     */
    suspend fun setThemeMode(mode: ThemeMode) {
        context.dataStore.edit { it[Keys.THEME_MODE] = mode.name }
    }

    suspend fun setDynamicColor(enabled: Boolean) {
        context.dataStore.edit { it[Keys.DYNAMIC_COLOR] = enabled }
    }

    suspend fun setAmoledDark(enabled: Boolean) {
        context.dataStore.edit { it[Keys.AMOLED_DARK] = enabled }
    }

    /**
     * The URI and label are written or removed together, so a label never outlives its tree URI. A
     * null label with a non-null URI is stored as an empty label.
     */
    suspend fun setSaveTree(uri: String?, label: String?) {
        context.dataStore.edit {
            if (uri == null) {
                it.remove(Keys.SAVE_TREE_URI)
                it.remove(Keys.SAVE_LOCATION_LABEL)
            } else {
                it[Keys.SAVE_TREE_URI] = uri
                it[Keys.SAVE_LOCATION_LABEL] = label ?: ""
            }
        }
    }

    suspend fun setDefaultFormat(preference: FormatPreference) {
        context.dataStore.edit { it[Keys.DEFAULT_FORMAT] = preference.name }
    }

    /**
     * The template is trimmed before saving, and an all-whitespace input such as "   " is replaced
     * by the default template.
     */
    suspend fun setFilenameTemplate(template: String) {
        context.dataStore.edit {
            it[Keys.FILENAME_TEMPLATE] =
                template.trim().ifBlank { AppSettings.DEFAULT_FILENAME_TEMPLATE }
        }
    }

    /**
     * Values are clamped to the same 1–5 range the reader applies, so 0 is saved as 1 and 8 as 5.
     */
    suspend fun setMaxConcurrent(value: Int) {
        context.dataStore.edit { it[Keys.MAX_CONCURRENT] = value.coerceIn(1, 5) }
    }

    suspend fun setWifiOnly(enabled: Boolean) {
        context.dataStore.edit { it[Keys.WIFI_ONLY] = enabled }
    }

    suspend fun setEmbedThumbnail(enabled: Boolean) {
        context.dataStore.edit { it[Keys.EMBED_THUMBNAIL] = enabled }
    }

    suspend fun setEmbedSubtitles(enabled: Boolean) {
        context.dataStore.edit { it[Keys.EMBED_SUBTITLES] = enabled }
    }

    suspend fun setEmbedMetadata(enabled: Boolean) {
        context.dataStore.edit { it[Keys.EMBED_METADATA] = enabled }
    }

    suspend fun setDiagnosticsEnabled(enabled: Boolean) {
        context.dataStore.edit { it[Keys.DIAGNOSTICS] = enabled }
    }

    /** Returns the install id, generating one on first use. */
    suspend fun ensureInstallId(): String {
        // The value is captured inside the edit block and returned only after the transaction
        // commits. If the edit fails, the exception propagates and no id is returned.
        var id = ""
        // Reading and writing within one edit makes the check-then-create step atomic, so
        // concurrent first calls end up with a single stored id.
        context.dataStore.edit {
            val existing = it[Keys.INSTALL_ID]
            if (existing == null) {
                id = UUID.randomUUID().toString()
                it[Keys.INSTALL_ID] = id
            } else {
                id = existing
            }
        }
        return id
    }
}
