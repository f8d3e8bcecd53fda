/*
 * Copies a finished private file into a shared location, deletes the private copy and returns a
 * PublishedFile saying where it went. publish picks one of three paths: a user-chosen SAF tree
 * when a uri is given, a pending MediaStore Downloads row on API 29+, or a plain file copy plus
 * media scan below that. The SAF and MediaStore paths delete their half-written target and rethrow
 * if copying fails. The source is deleted only after its copy succeeds. treeLabel turns a tree uri
 * into the location text for the UI.
 */
package com.renravo.easyviddownloader.data.download

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.content.ContentValues
import android.util.Log
import androidx.annotation.RequiresApi
import java.io.File

/**
 * Moves a finished file into a well-known folder and removes the private copy.
 *
 * Three targets:
 *  - a SAF tree uri the user picked in Settings;
 *  - `Download/EasyVidDownloader/` on Android 10+ via MediaStore;
 *  - the public downloads dir on older phones.
 */
class MediaStorePublisher(context: Context) {

    private val appContext = context.applicationContext

    /**
     * @param treeUri SAF tree uri of the user's chosen folder. Null falls back to the default Downloads folder.
     */
    fun publish(source: File, treeUri: String? = null): PublishedFile =
        if (treeUri != null) {
            // A tree uri wins over the API level check, so a chosen folder is used on every
            // Android version.
            publishToTree(source, Uri.parse(treeUri))
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            publishViaMediaStore(source)
        } else {
            publishViaFilePath(source)
        }

    private fun publishToTree(source: File, tree: Uri): PublishedFile {
        val resolver = appContext.contentResolver
        val treeDocUri = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree),
        )
        // A null document means the provider would not create the file, so the message points the
        // user back to Settings.
        val target = DocumentsContract.createDocument(
            resolver, treeDocUri, mimeTypeOf(source), source.name,
        ) ?: error("The chosen folder refused a new file. Pick it again in Settings.")

        try {
            resolver.openOutputStream(target).use { out ->
                val stream = requireNotNull(out) { "The chosen folder returned no output stream" }
                source.inputStream().use { it.copyTo(stream) }
            }
        } catch (e: Throwable) {
            // Remove the partial document before rethrowing.
            runCatching { DocumentsContract.deleteDocument(resolver, target) }
            // runCatching keeps a failed cleanup from hiding the original exception, which the
            // caller still receives.
            throw e
        }

        // Read before delete, because File.length returns 0 once the file is gone.
        val bytes = source.length()
        source.delete() // drop the private copy

        val location = treeLabel(tree)
        Log.i(TAG, "published ${source.name} ($bytes bytes) to $location")
        return PublishedFile(
            displayName = source.name,
            location = location,
            uri = target.toString(),
            bytes = bytes,
        )
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun publishViaMediaStore(source: File): PublishedFile {
        val resolver = appContext.contentResolver
        val location = "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER"

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, source.name)
            put(MediaStore.Downloads.MIME_TYPE, mimeTypeOf(source))
            put(MediaStore.Downloads.RELATIVE_PATH, location)
            // A pending row stays hidden from other apps until it is cleared below, so nobody sees
            // a partly written file.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("MediaStore refused to create a row in $location")

        try {
            resolver.openOutputStream(uri).use { out ->
                val stream = requireNotNull(out) { "MediaStore returned no output stream" }
                source.inputStream().use { it.copyTo(stream) }
            }
            // Clear IS_PENDING now that the bytes are written.
            val clear = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            // Setting IS_PENDING to 0 makes the finished file visible in Downloads.
            resolver.update(uri, clear, null, null)
        } catch (e: Throwable) {
            // Removes the pending row so a failed copy leaves no empty entry behind.
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }

        val bytes = source.length()
        source.delete()
        Log.i(TAG, "published ${source.name} ($bytes bytes) to $location")
        return PublishedFile(source.name, location, uri.toString(), bytes)
    }

    @Suppress("DEPRECATION") // only reached below API 29
    private fun publishViaFilePath(source: File): PublishedFile {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER)
        // exists is checked first because mkdirs also returns false when the folder is already
        // there.
        if (!dir.exists() && !dir.mkdirs()) {
            error("Could not create ${dir.absolutePath}")
        }
        // A file with the same name in the folder is overwritten, since outputStream truncates it.
        val target = File(dir, source.name)
        source.inputStream().use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
        // Unlike the other two paths, the size here is read from the copy, not the source.
        val bytes = target.length()
        source.delete()

        // The scan lets gallery and media apps index the new file; the null callback means nothing
        // waits for it to finish.
        MediaScannerConnection.scanFile(
            appContext,
            arrayOf(target.absolutePath),
            arrayOf(mimeTypeOf(target)),
            null,
        )

        val location = "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER"
        Log.i(TAG, "published ${target.name} ($bytes bytes) to ${dir.absolutePath}")
        return PublishedFile(target.name, location, target.toURI().toString(), bytes)
    }

    /**
     * The extension is lowercased, so "MP4" matches too; unknown extensions get the generic binary
     * type.
     */
    private fun mimeTypeOf(file: File): String = when (file.extension.lowercase()) {
        "mp4", "m4v" -> "video/mp4"
        "webm" -> "video/webm"
        "mkv" -> "video/x-matroska"
        "m4a" -> "audio/mp4"
        "mp3" -> "audio/mpeg"
        "opus" -> "audio/opus"
        else -> "application/octet-stream"
    }

    companion object {
        const val FOLDER = "EasyVidDownloader"
        private const val TAG = "EasyVidDownload"

        /** A human path for the tree uri, resolved from its encoded document id ("primary:Movies/x"). */
        fun treeLabel(tree: Uri): String {
            // getTreeDocumentId throws on a uri that is not a tree, which falls back to the
            // generic label.
            val docId = runCatching { DocumentsContract.getTreeDocumentId(tree) }.getOrNull()
                ?: return "Selected folder"
            // For "primary:Movies/x", volume is "primary" and relative is "Movies/x", so the label
            // is "Movies/x". An id with no colon gives empty strings for both, so it shows "SD
            // card".
            val relative = docId.substringAfter(':', "").trim('/')
            val volume = docId.substringBefore(':', "")
            return when {
                relative.isEmpty() && volume.equals("primary", true) -> "Internal storage"
                relative.isEmpty() -> "SD card"
                !volume.equals("primary", true) -> "SD card/$relative"
                else -> relative
            }
        }
    }
}
