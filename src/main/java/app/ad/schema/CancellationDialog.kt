/*
 * Holds the three texts of a cancellation dialog and parses them from a JSON object with keys
 * message, exit and continue. All three keys are required. Null, empty or malformed input gives a
 * Failure instead of an exception. The class is Serializable, like the Offer that carries it.
 */
package app.ad.schema

import app.bitmap.cache.LoadResult
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

class CancellationDialog(messageText: String, exitText: String, continueText: String) : Serializable {
    val messageText: String = messageText
    val exitText: String = exitText
    val continueText: String = continueText

    companion object CancellationDialogParser {
        fun parseDialog(cancellationDialogString: String?): LoadResult<CancellationDialog> {
            // The emptiness check comes first, so an empty string fails without ever building a
            // JSONObject.
            return if (!cancellationDialogString.isNullOrEmpty()) {
                return try {
                    val m = JSONObject(cancellationDialogString)
                    val cancellationDialog = CancellationDialog(
                        messageText = m.getString("message"),
                        exitText = m.getString("exit"),
                        continueText = m.getString("continue")
                    )
                    LoadResult.Success(cancellationDialog)
                } catch (e: JSONException) {
                    LoadResult.Failure("Exception parsing cancellation dialog", cause = e)
                }
            } else {
                LoadResult.Failure("String is null or empty")
            }
        }
    }
}
