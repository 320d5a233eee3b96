/*
 * Inserts a bitmap into the shared Pictures collection through the content resolver and returns
 * the new item's content URI as a string, or null. The row is created with IS_PENDING set while
 * the bytes are written. Only after compression succeeds is IS_PENDING cleared.
 */
package app.bitmap.cache

import android.annotation.TargetApi
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File

/**
 * Save an images to MediaStore
 */
@TargetApi(Build.VERSION_CODES.Q)
class MediaStoreImageSaver(
    private val appContext: Context
) : ImageSaver {
    override fun saveImage(fileName: String, bitmap: Bitmap): String? {
        // Only a png extension, in any case, picks PNG; every other name, including one with no
        // extension, is saved as JPEG. For example, photo.webp is stored as image/jpeg.
        val (compressFormat, mimeType) = if (File(fileName).extension.equals("png", ignoreCase = true)) {
            Pair(Bitmap.CompressFormat.PNG, "image/png")
        } else {
            Pair(Bitmap.CompressFormat.JPEG, "image/jpeg")
        }

        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }

        // insert returns null when no row can be created; the let below is then skipped and the
        // method returns null.
        val uri = appContext.contentResolver.insert(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            contentValues
        )

        uri?.let {
            // Returns null if the stream cannot be opened or compress reports failure, so the
            // pending flag is not cleared in that case.
            if (appContext.contentResolver.openOutputStream(uri)?.use { outputStream ->
                bitmap.compress(compressFormat, 100, outputStream)
            } != true) return null

            // Clearing drops the insert-time columns, so the update changes only IS_PENDING.
            contentValues.clear()
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
            appContext.contentResolver.update(uri, contentValues, null, null)
        }

        return uri?.toString()
    }
}
