package files

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves the downloaded updates, the files directly in cacheDir/staff_update, read-only as
 * content://<authority>/<name>.
 */
class FileUris : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(updates(context!!), uri.lastPathSegment ?: "")
        if (!isUpdate(context!!, file)) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? =
        if (uri.path!!.endsWith(".apk")) "application/vnd.android.package-archive" else null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        private fun updates(context: Context) = File(context.cacheDir, "staff_update").canonicalFile

        private fun isUpdate(context: Context, file: File) = file.canonicalFile.parentFile == updates(context)

        @JvmStatic
        fun forFile(context: Context, authority: String, file: File): Uri {
            require(isUpdate(context, file)) { "Not in the update folder: $file" }
            return Uri.Builder().scheme("content").authority(authority).appendPath(file.canonicalFile.name).build()
        }
    }
}
