package app.corejs

import android.content.Context
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val SDK_BUILD_VERSION = 235
const val COREJS_FILENAME = "draraTix_sdk_core.js"

/**
 * Implementation for loading/storing the core js on device
 */
internal class CoreJsLoader(private val appContext: Context) : CoreJsStore {
    private var coreJsPath: String? = null

    /**
     * Uncategorized generic functions for dealing with the file system
     */
    private fun fileExists(path: String): Boolean = File(path).exists()

    private suspend fun writeToFile(path: String, content: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                File(path).bufferedWriter(Charsets.UTF_8).use {
                    it.write(content)
                }
                true
            } catch (e: IOException) {
                DraraTixLog.e("Failed writing to file.")
                false
            }
        }

    /**
     * Write a new file. If there was already a file that existed, it will be overwritten.
     *
     * @return [Boolean] save success
     */
    internal suspend fun writeCoreJs(content: String): Boolean = withContext(Dispatchers.IO) {
        DraraTixLog.d("writetoCoreJSFile")
        val filePath = getCoreJsFilePath()
        writeToFile(filePath, content)
    }

    /**
     * Delete the core JS file
     *
     * @return [Boolean] deletion success
     */
    internal suspend fun deleteCoreJs(): Boolean =
        withContext(Dispatchers.IO) {
            val filePath = getCoreJsFilePath()
            return@withContext try {
                File(filePath).delete()
            } catch (e: SecurityException) {
                DraraTixLog.e("Failed to delete core JS file", e)
                false
            }
        }

    /**
     * Read from a file located at the given path.
     *
     * @return [String?] content of file or null if it doesn't exist
     */
    private fun readFile(path: String): String? {
        return try {
            File(path).bufferedReader().use { it.readText() }
        } catch (e: FileNotFoundException) {
            DraraTixLog.e("Error reading file for path $path", e)
            null
        }
    }

    /**
     * If the stored version differs from the current one, delete the js like it never existed.
     */
    internal suspend fun updateSdkBuildVersion() = withContext(Dispatchers.IO) {
        val sharedPref = appContext.getSharedPreferences(
            "draratix_prefs_internal",
            Context.MODE_PRIVATE
        )
        val prefSdkVersion = sharedPref.getInt("sdk_build_version", 0)
        if (prefSdkVersion != SDK_BUILD_VERSION) {
            deleteCoreJs()
            sharedPref.edit().putInt("sdk_build_version", SDK_BUILD_VERSION).apply()
        }
    }

    /**
     * Full path to our minified core library. The [Context] is required to get the file dir.
     *
     * @return [String] absolute path for sdk_core
     */
    internal suspend fun getCoreJsFilePath(): String =
        withContext(Dispatchers.IO) {
            coreJsPath ?: run {
                val corePath = "${appContext.filesDir.absolutePath}/draraTix_js"
                File(corePath).apply { if (!exists()) mkdirs() } // we need to make the dir

                "$corePath/$COREJS_FILENAME".also {
                    coreJsPath = it
                }
            }
        }

    /**
     * Read core javascript from disk if it is stored there, otherwise the copy bundled with the SDK.
     *
     * @return [String] content of the core javascript
     */
    internal suspend fun readCoreJs(): String = withContext(Dispatchers.IO) {

        fun readAsset(jsFile: String) : String {
            val jsSource = appContext.assets.open(jsFile)

            return jsSource.bufferedReader().use { it.readText() }
        }

        if (!coreJsExists()) {
            readAsset("sdk_core.min.js")
        } else {
            readCoreJsFromDisk() ?: readAsset("sdk_core.min.js")
        }
    }

    /**
     * Verify if core library JavaScript exists on device.
     *
     * @return [Boolean] file exists
     */
    internal suspend fun coreJsExists(): Boolean {
        return fileExists(getCoreJsFilePath())
    }

    /**
     * Read core library JavaScript from disk.
     *
     * @return [String] JavaScript
     */
    suspend fun readCoreJsFromDisk(): String? =
        withContext(Dispatchers.IO) { readFile(getCoreJsFilePath()) }
}
