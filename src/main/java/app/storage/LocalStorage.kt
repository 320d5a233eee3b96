/*
 * Exposes a key-value store to the engine's JavaScript, backed by lazily created shared
 * preferences and holding every value as a string.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import app.corejs.JsEngine
import app.corejs.JsWebView

internal class LocalStorage(appContext: Context, jsEngine: JsEngine) {

    internal val preferences: SharedPreferences by lazy {
        createPreferences(appContext)
    }

    init {
        (jsEngine as JsWebView).addJsInterface(this, "draraTixLocalStorage")
    }

    @JavascriptInterface
    fun getItem(key: String): String? {
        // An absent "ad_id_opted_out" reads as "false", and any other absent key reads as null.
        return when (key) {
            "ad_id_opted_out" -> preferences.getString(key, "false")
            else -> preferences.getString(key, null)
        }
    }

    @JavascriptInterface
    fun setItem(key: String, value: String) {
        // apply writes asynchronously, so this returns before the value reaches disk.
        preferences.edit().putString(key, value).apply()
    }
}
