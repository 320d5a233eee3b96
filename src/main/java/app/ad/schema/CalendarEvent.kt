/*
 * Turns a JSON calendar event into a CalendarEvent wrapped in LoadResult, handing the nested
 * recurrence to CalendarRepeatRule's parser. Every field is an optional string except recurrence,
 * which holds a parsed rule or null. Malformed event JSON and a failed recurrence both end as a
 * Failure instead of a thrown error.
 */
package app.ad.schema

import app.bitmap.cache.LoadResult
import app.vast.actions.JsEvaluator.Companion.getStringFieldOptionalString
import org.json.JSONException
import org.json.JSONObject

class CalendarEvent(
    val id: String?, val description: String?, val location: String?, val summary: String?,
    val start: String?, val end: String?, val status: String?, val transparency: String?, val recurrence: CalendarRepeatRule?
) {
    companion object CalendarEventParser {
        fun parseEvent(jsonString: String): LoadResult<CalendarEvent> {
            return try {
                val m = JSONObject(jsonString)
                val calendarEvent = CalendarEvent(
                    id = getStringFieldOptionalString(m, "id"),
                    description = getStringFieldOptionalString(m, "description"),
                    location = getStringFieldOptionalString(m, "location"),
                    summary = getStringFieldOptionalString(m, "summary"),
                    start = getStringFieldOptionalString(m, "start"),
                    end = getStringFieldOptionalString(m, "end"),
                    status = getStringFieldOptionalString(m, "status"),
                    transparency = getStringFieldOptionalString(m, "transparency"),
                    recurrence = when {
                        // Rule parsing runs only when the recurrence key is present. If the field
                        // reads as null, parseRule returns a Failure, and so does the whole event.
                        m.has("recurrence") -> {
                            when (val recurrenceParseResult = CalendarRepeatRule.CalendarRepeatRuleParser.parseRule(
                                    getStringFieldOptionalString(m, "recurrence")
                            )) {
                                is LoadResult.Success -> recurrenceParseResult.value
                                is LoadResult.Failure -> {
                                    // This return leaves parseEvent from inside the constructor's
                                    // argument list, so no event is built. The rule's own message
                                    // and cause are not passed on.
                                    return LoadResult.Failure("Exception parsing repeat rule.")
                                }
                            }
                        }
                        else -> null
                    }
                )
                LoadResult.Success(calendarEvent)
            } catch (e: JSONException) {
                LoadResult.Failure("Exception parsing calendar event.", cause = e)
            }
        }
    }
}
