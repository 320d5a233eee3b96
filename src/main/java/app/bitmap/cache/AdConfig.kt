/*
 * Collects stateless helpers used around ad display. They derive a fixed activity orientation from
 * the display's rotation and size, and check permissions, calendar handlers, free storage and
 * whether a media file can be played. They also hash strings to hex MD5, turn HTML into spans,
 * validate URL fields in JSON, and build timestamps and connection error text. Each method reads
 * only its arguments, the device or platform services, so no call order is needed. The only
 * mutable shared state is the brightness field and the atomic request counter.
 */
package app.bitmap.cache

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.Surface
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.draratix.android.R
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import java.io.File
import java.net.URISyntaxException
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

internal object AdConfig {

    var brightness = -1F

    /**
     * First decides whether the device's natural orientation is portrait, then maps the rotation
     * to an ActivityInfo constant. A portrait phone at ROTATION_90 reports width 1920 > height
     * 1080, so the first branch gives LANDSCAPE. A landscape-natural tablet at ROTATION_0 with
     * width > height falls to the second branch and also gives LANDSCAPE.
     */
    fun getScreenOrientation(activity: Activity): Int {
        val manager = activity.windowManager
        val rotation = manager.defaultDisplay.rotation
        val dm = DisplayMetrics()
        val width: Int
        val height: Int
        activity.windowManager.defaultDisplay.getMetrics(dm)
        width = dm.widthPixels
        height = dm.heightPixels
        // Taller than wide at rotation 0/180 (or wider at 90/270) means the natural orientation is portrait
        return if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width
            || (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) && width > height) {
            when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> {
                    DraraTixLog.e("Unknown screen orientation. Defaulting to portrait.")
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        } else {
            // Natural orientation is landscape here, so a quarter turn means the device is held
            // upright.
            when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> {
                    DraraTixLog.e("Unknown screen orientation. Defaulting to landscape.")
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }
    }

    /**
     * Asks the system media scanner to index the file at photoPath through a broadcast of its file
     * URI.
     */
    @JvmStatic
    fun scanMediaFile(context: Context, photoPath: String) {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val contentUri = Uri.fromFile(File(photoPath))
        mediaScanIntent.data = contentUri
        context.sendBroadcast(mediaScanIntent)
    }

    fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasWriteStoragePermission(context: Context): Boolean {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Lists the permissions this app declares; a null requestedPermissions array yields an empty
     * list.
     */
    @JvmStatic
    fun getRequestedPermissions(context: Context): List<String> {
        val permissionPackageInfo =
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        val permissions = mutableListOf<String>()
        permissionPackageInfo.requestedPermissions?.forEach { permissions.add(it) }
        return permissions
    }

    /**
     * True when at least one activity can handle inserting a calendar event; a
     * NullPointerException from the query counts as no calendar app.
     */
    fun hasCalendarApp(context: Context): Boolean {
        val eventIntent = Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event")
        return try {
            val intentQueryResult =
                context.packageManager.queryIntentActivities(eventIntent, 0)
            intentQueryResult.isNotEmpty()
        } catch (nullPointerException: NullPointerException) {
            false
        }
    }

    /**
     * MD5 of the string's UTF-8 bytes; the 16 digest bytes become 32 lowercase hex characters.
     */
    fun md5Hash(data: String): String {
        val md = MessageDigest.getInstance("MD5")
        val md5Bytes = md.digest(data.toByteArray())
        return md5Bytes.toHexString()
    }

    /**
     * Each byte becomes two lowercase hex digits; the formatter treats a negative byte as
     * unsigned, so -1 becomes ff.
     */
    fun ByteArray.toHexString(): String =
        joinToString("") { "%02x".format(it) }

    /**
     * From API 24 on, CSS colour styles in the markup are honoured; older releases use the
     * single-argument parser.
     */
    fun toSpanned(spanText: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(spanText, Html.FROM_HTML_OPTION_USE_CSS_COLORS)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(spanText)
        }
    }

    /**
     * Case-insensitive match on four schemes; any other scheme, including an empty string, gives
     * false.
     */
    fun isHttpScheme(scheme: String): Boolean {
        return scheme.equals("http", ignoreCase = true) ||
                scheme.equals("https", ignoreCase = true) ||
                scheme.equals("about", ignoreCase = true) ||
                scheme.equals("javascript", ignoreCase = true)
    }

    fun getOptionalUrl(
            json: JSONObject,
            key: String,
            defaultValue: String?,
            reportErrorIfInvalidOrEmpty: Boolean,
            clientErrorController: ClientErrorControllerIf
    ): String? {
        var value: String? = try {
            json.get(key)
            json.getString(key)
        } catch (e: JSONException) {
            return defaultValue
        }
        if (!value.isNullOrEmpty()) {
            val url = try {
                URL(value)
            } catch (e: java.io.IOException) {
                val errorMessage = "URL for $key is invalid"
                if (reportErrorIfInvalidOrEmpty) {
                    DraraTixLog.e(errorMessage)
                    clientErrorController.sendClientError(ClientErrorType.HYPRErrorTypeJSONParsingFailure,
                            errorMessage,
                            3)
                }
                // unable to parse url
                value = defaultValue
                // A null url skips the URI check below, since value already holds defaultValue.
                null
            }
            if (url != null) {
                try {
                    url.toURI()
                } catch (e: URISyntaxException) {
                    if (reportErrorIfInvalidOrEmpty) {
                        val errorMessage = "URL for $key contains invalid characters"
                        DraraTixLog.e(errorMessage)
                        clientErrorController.sendClientError(
                            ClientErrorType.HYPRErrorTypeJSONParsingFailure,
                            errorMessage,
                            3
                        )
                    }
                    value = defaultValue
                }
            }
        } else {
            DraraTixLog.d("URL for $key is null or empty")
            value = defaultValue
        }
        return value
    }

    /** Progress sampling rate set for this SDK; negative when unset. */
    fun samplingRate(): Float = DraraTixProperties.samplingRate

    fun isPreLollipop(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP

    /**
     * Starts at 1; being atomic, it can be incremented from several threads without losing counts.
     */
    val requestCounter = AtomicInteger(1)

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun getAvailableInternalStorage(): Long {
        val internalStorage = Environment.getDataDirectory()
        val stat = StatFs(internalStorage.path)
        return stat.blockSizeLong * stat.availableBlocksLong
    }

    /**
     * Tries a synchronous prepare on the path, and any exception gives false. The finally block
     * releases the player on every path, so no native player stays open.
     */
    fun canPlayMediaFile(mediaFilePath: String): Boolean {
        var player: MediaPlayer? = null
        return try {
            player = MediaPlayer()
            player.setDataSource(mediaFilePath)
            player.prepare()
            true
        } catch (e: Exception) {
            false
        } finally {
            player?.release()
        }
    }

    /**
     * Builds a new formatter on each call, so none is shared across threads. It is fixed to UTC
     * and writes a literal Z suffix.
     */
    fun getIsoTimestamp(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    /**
     * A missing active network counts as disconnected and gives the no-internet text; a connected
     * network gives the generic display error.
     */
    fun getConnectionErrorMessage(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        val isConnected = activeNetwork?.isConnected == true
        return if (isConnected) {
            context.getString(R.string.draratix_ad_display_error)
        } else {
            context.getString(R.string.draratix_no_internet_error_message)
        }
    }
}
