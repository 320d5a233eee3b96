package app.corejs

import android.webkit.ValueCallback

/** Hands a script's result to a Kotlin callback. */
class JsValueCallback(private val callback: (String) -> Unit) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) = callback(value ?: "null")
}
