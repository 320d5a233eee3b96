/*
 * Parses a JSON array of required-info entries into a list of RequiredInfo implementations, chosen
 * by each entry's Type field. parseRequiredInfoList walks the array and stops at the first bad
 * entry. parseRequiredInfo picks the Date, SingleSelectSet or NaturalNumber parser for one entry.
 */
package app.ad.schema

import app.bitmap.cache.LoadResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

interface RequiredInfo {
    val name: String
    val label: String

    enum class RequiredInfoType {
        Date, SingleSelectSet, NaturalNumber
    }

    companion object RequiredInfoParser {
        fun parseRequiredInfoList(requiredInfo: String?): LoadResult<List<RequiredInfo>> {
            // An empty JSON array "[]" passes this check and yields Success with an empty list.
            return if (requiredInfo.isNullOrEmpty()) {
                LoadResult.Failure("No required info to parse.")
            } else {
                try {
                    val requiredInfoList = JSONArray(requiredInfo)
                    val parsedList = ArrayList<RequiredInfo>()
                    for (i in 0 until requiredInfoList.length()) {
                        // Each element is serialized back to text and parsed again. A non-object
                        // element such as 5 fails JSONObject parsing and aborts the list.
                        val requiredInfoResult = parseRequiredInfo(requiredInfoList.get(i).toString())
                        if (requiredInfoResult is LoadResult.Success) {
                            parsedList.add(requiredInfoResult.value)
                        } else if (requiredInfoResult is LoadResult.Failure) {
                            // The first failure is copied with its message, code and cause, and
                            // later entries are never examined.
                            return LoadResult.Failure(
                                requiredInfoResult.message, requiredInfoResult.errorCode, requiredInfoResult.cause
                            )
                        }
                    }
                    LoadResult.Success(parsedList)
                } catch (e: JSONException) {
                    LoadResult.Failure("Exception parsing required information.", 1, e)
                }
            }
        }

        fun parseRequiredInfo(jsonString: String): LoadResult<RequiredInfo> =
            try {
                val requiredInfoMap = JSONObject(jsonString)
                // valueOf needs an exact, case-sensitive match, so "date" throws
                // IllegalArgumentException, which the broad catch below turns into a Failure.
                val requiredInfoType = RequiredInfoType.valueOf(requiredInfoMap.getString("Type"))
                val parsedRequiredInfo: RequiredInfo = when (requiredInfoType) {
                    RequiredInfoType.Date ->
                        DateRequiredInfo.parse(requiredInfoMap)
                    RequiredInfoType.SingleSelectSet ->
                        SingleSelectRequiredInfo.parse(requiredInfoMap)
                    RequiredInfoType.NaturalNumber ->
                        NaturalNumberRequiredInfo.parse(requiredInfoMap)
                }
                LoadResult.Success(parsedRequiredInfo)
            } catch (exception: Exception) {
                LoadResult.Failure("Exception parsing required information.", cause = exception)
            }
    }
}
