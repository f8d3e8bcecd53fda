/*
 * Stand-in (the device's part) for Android's MediaStore downloads provider, authority "media",
 * which Robolectric does not have. Keeps each inserted row's file under a folder (RELATIVE_PATH/
 * DISPLAY_NAME) so a published download can be written, found and read back. Registered by the
 * start command and the tests; compiled onto the test class path only.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreStandIn : ContentProvider() {
    private val nextId = AtomicLong(1)

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        val folder = File(root, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "Download")
        folder.mkdirs()
        val id = nextId.getAndIncrement()
        files[id] = File(folder, name)
        pending[id] = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) ?: 0
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        if (!files.containsKey(id)) return 0
        values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING)?.let { pending[id] = it }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val file = files.remove(ContentUris.parseId(uri)) ?: return 0
        file.delete()
        return 1
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    companion object {
        /** The folder that stands in for shared storage. */
        val root: File by lazy { Files.createTempDirectory("media-standin").toFile() }
        private val files = ConcurrentHashMap<Long, File>()
        private val pending = ConcurrentHashMap<Long, Int>()

        /** The file behind a content://media uri, or null when there is no such row. */
        fun fileOf(uri: Uri): File? = runCatching { files[ContentUris.parseId(uri)] }.getOrNull()

        /** IS_PENDING of a row (1 while it is being written). */
        fun isPending(uri: Uri): Int? = pending[ContentUris.parseId(uri)]
    }
}
