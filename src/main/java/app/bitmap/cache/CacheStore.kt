/*
 * Reads, writes and deletes the cache journal for a context; the write and delete calls report
 * success as a Boolean.
 */
package app.bitmap.cache

import android.content.Context
import org.json.JSONObject

interface CacheStore {
    suspend fun writeJournal(context: Context, data: String): Boolean
    suspend fun deleteJournal(context: Context): Boolean
    suspend fun readJournal(context: Context): JSONObject
}
