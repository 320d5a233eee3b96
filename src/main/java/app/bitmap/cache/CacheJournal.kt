/*
 * Keeps one JSON journal as a private file named journalName in the app's files directory, and
 * runs every write, read and delete on the IO dispatcher. A write replaces the whole file with the
 * given string, and a read parses the whole file back into a JSONObject. Write and read failures
 * are caught rather than thrown: a write returns false, and a read returns an empty object and
 * reports a client error.
 */
package app.bitmap.cache

import android.content.Context

import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class CacheJournal(
    private val journalName: String,
    private val clientErrorController: ClientErrorControllerIf
) : CacheStore {


    override suspend fun writeJournal(context: Context, data: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // MODE_PRIVATE truncates any existing file, so each write replaces the previous
            // journal instead of appending to it.
            context.openFileOutput(journalName, Context.MODE_PRIVATE)
                .use {
                    it.write(data.toByteArray())
                }
            true
        } catch(e: Exception) {
            DraraTixLog.d("Exception writing cache journal to disk")
            false
        }
    }

    override suspend fun deleteJournal(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Returns File.delete's result, so a journal that does not exist gives false.
        File(context.filesDir, journalName).delete()
    }

    override suspend fun readJournal(context: Context): JSONObject = withContext(Dispatchers.IO) {
        try {
            val journal = File(context.filesDir, journalName)

            // A missing journal yields an empty object, and unlike a parse failure it reports no
            // error.
            if (!journal.exists()) {
                return@withContext JSONObject()
            }
            // Malformed content throws JSONException here, which the catch below turns into an
            // empty object.
            return@withContext JSONObject(journal.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            val description = "Error loading $journalName from disk."
            DraraTixLog.e(description)
            clientErrorController.sendClientError(ClientErrorType.HYPRErrorTypeFailureToLoad, description, 2)
            JSONObject()
        }
    }
}
