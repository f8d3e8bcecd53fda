/*
 * Stand-in (the device's part) for Android's external-storage documents provider, authority
 * com.android.externalstorage.documents, which Robolectric does not have. A document id such as
 * "primary:Movies/x" is a path under a folder; it answers what DocumentsContract.createDocument
 * and deleteDocument ask through call(), and opens documents for reading and writing. Registered
 * by the start command and the tests; compiled onto the test class path only.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import java.io.File
import java.nio.file.Files

class DocumentsStandIn : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION")
        val uri = extras?.getParcelable<Uri>(EXTRA_URI) ?: return null
        return when (method) {
            "android:createDocument" -> {
                val name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ?: return null
                val childId = DocumentsContract.getDocumentId(uri).trimEnd('/') + "/" + name
                fileOf(childId).apply { parentFile?.mkdirs(); createNewFile() }
                Bundle().apply { putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, childId)) }
            }
            "android:deleteDocument" -> {
                fileOf(DocumentsContract.getDocumentId(uri)).delete()
                Bundle()
            }
            else -> null
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private const val EXTRA_URI = "uri"

        /** The folder that stands in for the storage volumes. */
        val root: File by lazy { Files.createTempDirectory("documents-standin").toFile() }

        /** "primary:Movies/x" lives at root/primary/Movies/x. */
        fun fileOf(documentId: String): File = File(root, documentId.replaceFirst(':', '/'))
    }
}
