package app.storage

import android.content.Context
import android.content.SharedPreferences

/** Something holding listeners or resources until released. */
interface Releasable {
    fun release()
}

/** The app's default shared preferences, where the script's values and shared values live. */
internal fun createPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
