/*
 * Keeps at most one Open Measurement ad session open at a time. create runs on the main thread and
 * makes the activation call. It then builds a partner value from the name and version and launches
 * a coroutine that downloads the JS library into omJsSource. startAdSession succeeds only when
 * that download has stored a non-empty string, a partner exists and no session is open; it then
 * opens a NativeAdSession and exposes a video event listener through videoEvents.
 * registerObstruction acts on the open session, and endAdSession closes it and clears both fields
 * so a new session can start.
 */
package app.ad.om

import android.content.Context
import android.view.View
import app.ad.util.Validation
import app.ad.vast.tracking.VastAd
import app.ad.video.VideoEventListener
import a.c.a.a.a.d.g
import a.c.a.a.a.d.j
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * OmSession 的实现。session 包装 OM SDK，并为后续的 session 初始化和填充字符串的逻辑提供服务
 *
 * OmSession implementation. This wraps the open measurement SDK and serves as a logic holder
 * for subsequent initialization and filling in of strings for a session object.
 */
internal class OmSessionController(
    private val partner: j?,
    private val networkController: NetworkController,
    private val threadAssert: ThreadAssert
) : OmSession, CoroutineScope {

    /**
     * 创建一个OMSession。应该是在 SDK 的 main thread 调用。运行在 Main 线程的会话。
     */
    companion object {

        /**
         * Create a OMSession. This should be call on SDKs main thread.
         * @return a OMSession
         */
        fun create(
            appContext: Context,
            omPartnerName: String,
            omApiVersion: String,
            omSdkUrl: String,
            networkController: NetworkController,
            ta: ThreadAssert
        ): OmSession {
            // Every instance method asserts the same thread, and the launched fetch resumes on
            // Dispatchers.Main, so omJsSource and adSession are read and written on the main
            // thread.
            ta.runningOnMainThread()

            // Activates the Open Measurement SDK for the application.
            val activationSuccessful =
                try {
                    // Only IllegalArgumentException is caught around this call; any other
                    // exception propagates out of create.
                    a.c.a.a.a.a.a.a(appContext.applicationContext)
                    true
                } catch (e: IllegalArgumentException) {
                    DraraTixLog.e("Open Measurement SDK failed to activate with exception: ${e.localizedMessage}")
                    false
                }
            // After a failed activation the controller gets no partner and no fetch is launched,
            // so its startAdSession always returns false.
            return if (!activationSuccessful) {
                DraraTixLog.e("Open Measurement SDK failed to activate")
                OmSessionController(null, networkController, ta)
            } else {
                val partner =
                    try {
                        // If a check or the constructor throws IllegalArgumentException, partner
                        // becomes null; the controller is still built and the JS fetch still runs,
                        // but startAdSession will refuse every session.
                        Validation.Om.Preconditions.requireNotEmpty(omPartnerName, "Name is null or empty")
                        Validation.Om.Preconditions.requireNotEmpty(omApiVersion, "Version is null or empty")
                        j(omPartnerName, omApiVersion)
                    } catch (e: IllegalArgumentException) {
                        DraraTixLog.e("Error creating Open Measurement Partner with error: ${e.localizedMessage}")
                        null
                    }
                OmSessionController(partner, networkController, ta).also {
                    // Fetch the OM SDK JS library used by later ad sessions.
                    it.launch {
                        // The response is used only when it is a Success with a successful
                        // response code; in every other case omJsSource stays null.
                        val sdkResponse = networkController.getRequest(omSdkUrl)
                        if (sdkResponse is NetworkResponse.Success &&
                            sdkResponse.isResponseCodeSuccessful()
                        ) {
                            it.omJsSource = sdkResponse.value
                        } else {
                            DraraTixLog.e("Error with network call to fetch OM SDK js library. $omSdkUrl")
                        }
                    }
                }
            }
        }
    }

    /**
     * Stays null until the fetch in create succeeds; startAdSession refuses to start while it is
     * null or empty, so a call made before the download finishes returns false.
     */
    private var omJsSource: String? = null
    /**
     * Parent job of the fetch coroutine; combined with the main dispatcher it forms this scope's
     * context.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Non-null from a successful startAdSession until endAdSession.
     */
    private var adSession: OmAdSession? = null
    /**
     * Assigned together with adSession and cleared in endAdSession, so callers see null when no
     * session has been opened.
     */
    override var videoEvents: VideoEventListener? = null
        private set

    /**
     * The guards run in order (open session, missing partner, missing JS), and the first that
     * matches returns false without changing state; for example, two calls without endAdSession in
     * between return true, then false.
     */
    override fun startAdSession(adView: View, vastAd: VastAd, customData: String): Boolean {
        threadAssert.runningOnMainThread()

        return if (adSession != null) {
            DraraTixLog.d("Existing Ad Session already exists.")
            false
        } else if (partner == null) {
            DraraTixLog.d("OM Partner does not exist")
            false
        } else if (omJsSource.isNullOrEmpty()) {
            DraraTixLog.d("OM JS does not exist or is empty")
            false
        } else {
            try {
                // The previous branch already returned for a null or empty value, so the !! cannot
                // fail; if this constructor throws JSONException, adSession stays null and a later
                // retry is possible. Both volumes are passed as 1f.
                adSession = NativeAdSession(partner, omJsSource!!, vastAd, customData, threadAssert).also {
                    videoEvents = OmVideoEvents(it.mediaEvents, 1f, 1f, threadAssert)
                }
                // Runs after both fields are set; only a JSONException from these steps is turned
                // into a false result.
                adSession?.startDisplayAdSession(adView)
                true
            } catch (e: JSONException) {
                DraraTixLog.d("Error starting native om ad session - ${e.localizedMessage}")
                false
            }
        }
    }

    /**
     * Does nothing when no session is open; an IllegalArgumentException from the registration is
     * logged instead of thrown.
     */
    override fun registerObstruction(
        friendlyObstruction: View,
        purpose: g,
        description: String?
    ) {
        threadAssert.runningOnMainThread()
        adSession?.let {
            try {
                it.registerFriendlyObstruction(friendlyObstruction, purpose, description)
            } catch (e: IllegalArgumentException) {
                DraraTixLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
            }
        }
    }

    /**
     * With no open session only the fields are cleared; afterwards startAdSession can open a new
     * session if a partner and JS source are present.
     */
    override fun endAdSession() {
        threadAssert.runningOnMainThread()
        adSession?.endSession()
        adSession = null
        videoEvents = null
    }
}
