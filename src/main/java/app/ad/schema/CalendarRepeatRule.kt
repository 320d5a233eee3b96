/*
 * Parses a JSON recurrence rule into a CalendarRepeatRule of optional strings, a Short interval
 * and five ShortArray day, week and month lists. parseRule returns a LoadResult and fails on null
 * input or malformed JSON. parseShortArray never fails and falls back to an empty array.
 * CalendarEvent's parser calls parseRule for an event's recurrence field.
 */
package app.ad.schema

import app.bitmap.cache.LoadResult
import app.vast.actions.JsEvaluator.Companion.getStringFieldOptionalString
import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CalendarRepeatRule(
    val frequency: String?, val interval: Short, val expires: String?,
    val exceptionDates: String?, val daysInWeek: ShortArray, val daysInMonth: ShortArray,
    val daysInYear: ShortArray, val weeksInMonth: ShortArray, val monthsInYear: ShortArray
) {
    companion object CalendarRepeatRuleParser {
        fun parseRule(calendarRepeatJsonString: String?): LoadResult<CalendarRepeatRule> {
            if (calendarRepeatJsonString == null) {
                return LoadResult.Failure("Calendar repeat rule JSON is null")
            }
            return try {
                val m = JSONObject(calendarRepeatJsonString)
                // A missing interval reads as NaN, which toInt turns into 0. Fractions truncate,
                // so 2.7 becomes 2, and toShort keeps only the low 16 bits, so 70000 becomes 4464.
                val calendarRepeatRule = CalendarRepeatRule(
                    frequency = getStringFieldOptionalString(m, "frequency"),
                    interval = m.optDouble("interval").toInt().toShort(),
                    expires = getStringFieldOptionalString(m, "expires"),
                    exceptionDates = getStringFieldOptionalString(m, "exceptionDates"),
                    daysInWeek = parseShortArray(m.optJSONArray("daysInWeek")),
                    daysInMonth = parseShortArray(m.optJSONArray("daysInMonth")),
                    daysInYear = parseShortArray(m.optJSONArray("daysInYear")),
                    weeksInMonth = parseShortArray(m.optJSONArray("weeksInMonth")),
                    monthsInYear = parseShortArray(m.optJSONArray("monthsInYear"))
                )
                LoadResult.Success(calendarRepeatRule)
            } catch (e: JSONException) {
                LoadResult.Failure("Exception parsing calendar repeat rule.", cause = e)
            }
        }

        fun parseShortArray(jsonArray: JSONArray?): ShortArray {
            if (jsonArray == null) {
                return ShortArray(0)
            }
            return try {
                // A single unreadable element throws out of the whole initializer, so the caller
                // gets an empty array rather than a partial one.
                ShortArray(jsonArray.length()) {
                    jsonArray.getDouble(it).toInt().toShort()
                }
            } catch (e: JSONException) {
                DraraTixLog.e("Exception parsing JSON array")
                ShortArray(0)
            }
        }
    }
}
