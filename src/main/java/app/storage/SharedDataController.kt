/*
 * Bridges shared preferences to JavaScript. Scripts read typed values as JSON and register one
 * listener object name per key, and each later change to a monitored key is pushed back by
 * evaluating a script on the engine. At construction the controller registers itself as the change
 * listener on an IO coroutine, and release clears the monitors and unregisters it.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import app.corejs.JsEngine
import app.corejs.JsWebView
import app.vast.actions.evaluate
import com.draratix.android.sdk.assert_.ThreadAssert
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections
import kotlin.coroutines.CoroutineContext

internal class SharedDataController(
    appContext: Context,
    private val jsEngine: JsEngine,
    scope: CoroutineScope,
    private val assert: ThreadAssert
) : Releasable, SharedPreferences.OnSharedPreferenceChangeListener, CoroutineScope {

    /**
     * Coroutines launched here run in the scope below, which is tagged with a coroutine name.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val scope = scope + CoroutineName("PreferencesController")

    internal val preferences: SharedPreferences by lazy {
        createPreferences(appContext)
    }

    /**
     * Maps a preference key to the JavaScript object name to notify. A second call for the same
     * key replaces the first name.
     */
    val monitors: MutableMap<String, String> = Collections.synchronizedMap(HashMap())

    init {
        (jsEngine as JsWebView).addJsInterface(this, "HYPRSharedDataController")
        // Registering on the IO dispatcher also creates the lazy preferences off the calling
        // thread.
        launch(Dispatchers.IO) {
            preferences.registerOnSharedPreferenceChangeListener(this@SharedDataController)
        }
    }

    override fun release() {
        monitors.clear()
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun getSharedValue(key: String): String {
        // Requires a background thread, as checked through assert.
        assert.runningOnBackgroundThread()
        return JSONObject().also { json ->
            val value = when (val value = preferences.all[key]) {
                is Boolean -> preferences.getBoolean(key, false)
                is String -> preferences.getString(key, "")
                is Int -> preferences.getInt(key, 0)
                is Float -> preferences.getFloat(key, 0f)
                is Long -> preferences.getLong(key, 0L)
                else -> null
            }
            // A missing key or an unsupported type such as a string set yields null, and put with
            // null drops the key, so the result is "{}". A stored Int 5 gives {"value":5}.
            json.put("value", value)
        }.toString()
    }

    @JavascriptInterface
    fun monitorSharedValue(listener: String, key: String) {
        monitors[key] = listener
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Changes to keys that no script monitors are ignored.
        if (monitors.contains(key) && sharedPreferences != null) {
            val value = sharedPreferences.all[key]
            val json = JSONObject().also { json ->
                json.put("key", key)
                json.put("value", value)
            }.toString()

            launch {
                // For listener "obs" and key "k" set to true, this evaluates
                // obs.onValueChanged({"key":"k","value":true});
                val script = "${monitors[key]}.onValueChanged($json);"
                jsEngine.evaluate(script)
            }
        }
    }
}
