package app.vast.actions

import android.content.Context
import android.util.TypedValue
import app.corejs.JsEngine
import org.json.JSONObject

suspend fun JsEngine.evaluate(script: String) = evaluateJs(script, null)

suspend fun JsEngine.evaluateJs(script: String) = evaluateJs(script, null)

/** Copies every key of [source] into [target], replacing values already there. */
fun merge(target: JSONObject, source: JSONObject): JSONObject {
    source.keys().forEach { target.put(it, source.get(it)) }
    return target
}

fun dpToPx(dp: Int, context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

@JvmName("dpToPxOf")
fun Int.dpToPx(context: Context): Int = dpToPx(this, context)

/** The string at [key], or null when it is absent or JSON null. */
fun JSONObject.optNullableString(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key)
