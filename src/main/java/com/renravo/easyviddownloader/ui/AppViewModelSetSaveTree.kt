/*
 * Stores or clears the user's save folder: a picked tree URI gets a persistent read and write
 * grant, then its string form and a display label are saved in settings.
 */
package com.renravo.easyviddownloader.ui

import android.content.Intent
import android.net.Uri

import com.renravo.easyviddownloader.data.download.MediaStorePublisher

/** Picked a custom save folder (via the SAF tree picker) — persist + remember access; null clears it. */
internal suspend fun AppViewModel.applySaveTree(uri: Uri?) {
    // Null clears both the stored URI and its label.
    if (uri == null) {
        settingsRepository.setSaveTree(null, null)
        return
    }
    try {
        appContext.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
    } catch (t: Throwable) {
        // A failure to persist the grant is ignored; the folder is still remembered.
    }
    settingsRepository.setSaveTree(uri.toString(), MediaStorePublisher.treeLabel(uri))
}
