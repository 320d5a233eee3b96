package app.bitmap.cache

import android.graphics.Bitmap

interface ImageSaver {
    /** Returns the location (URI) of the saved image, or null when it was not stored. */
    fun saveImage(fileName: String, bitmap: Bitmap): String?
}
