// Stand-in for Android's media provider, the "media" authority behind MediaStore (a system app that
// Robolectric does not have). Rows are kept in memory and each row's bytes in a file under the
// app's cache; a query answers the asked columns, _size being the file's length. The host example
// and the tests register it with Robolectric.setupContentProvider(MediaProvider::class.java, "media").
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Rows are matched only by their exact URI, and selection, selectionArgs and sortOrder are ignored
 * everywhere, whereas Android's media provider filters and sorts by them.
 */
class MediaProvider : ContentProvider() {
    private val rows = ConcurrentHashMap<Uri, ContentValues>()
    private val nextId = AtomicLong()

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, nextId.incrementAndGet()).also { rows[it] = ContentValues(values ?: ContentValues()) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val row = rows[uri] ?: return 0
        values?.let(row::putAll)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        if (rows.remove(uri) == null) return 0
        file(uri).delete()
        return 1
    }

    override fun getType(uri: Uri): String? = rows[uri]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val row = rows[uri] ?: return null
        val columns = projection ?: row.keySet().toTypedArray()
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == MediaStore.MediaColumns.SIZE) file(uri).length() else row.get(it) })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (!rows.containsKey(uri)) throw FileNotFoundException(uri.toString())
        file(uri).parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    }

    private fun file(uri: Uri) = File(context!!.cacheDir, "media" + uri.path)
}
