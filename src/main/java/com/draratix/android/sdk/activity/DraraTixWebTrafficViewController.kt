/*
 * Shows a web-traffic offer's pages one after another in a web view, framed by a header and footer
 * that onCreate builds. Pages arrive when the script sends StartWebTraffic to handleMessage, which
 * parses the offer and calls showPage for index 0. Each showPage loads a url, starts a page-ready
 * timer and a per-second countdown whose end enables the next button. next moves to the following
 * page, or runs the close task after the last one. leavePage reports time spent once per page,
 * guarded by pageShownAt; showPage and stopVisit call it before the page changes or the visit
 * ends.
 */
package com.draratix.android.sdk.activity

import android.app.Activity
import android.os.SystemClock
import android.text.Html
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.ad.schema.AlertDialog
import app.ad.schema.ViewingSession
import app.ad.schema.WebTrafficOffer
import app.ad.schema.WebtrafficOffer
import app.bitmap.cache.ClientErrorType
import app.bitmap.cache.LoadResult
import app.footer.FooterPresenter
import app.tracking.TrampolineMessage
import app.vast.actions.AdSessionView
import app.vast.actions.ChannelDrainTask
import app.vast.actions.GuardedWebView
import app.vast.actions.JsEvaluator
import app.vast.actions.NativeCloseAction
import app.vast.actions.PageReadyTimer
import app.vast.actions.ViewChromeClient
import app.vast.actions.WebTrafficCloseTask
import app.vast.actions.WebTrafficDismissTask
import app.vast.actions.dpToPx
import app.vast.actions.evaluate
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.footer.FooterContract
import com.draratix.android.sdk.footer.FooterView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows the pages of a web-traffic offer under its header (close, title, countdown, next/finish) and over
 * its footer (back/forward); the pages come from the script through the trampoline channel.
 */
class DraraTixWebTrafficViewController internal constructor(activity: Activity, session: AdSessionView) :
    DraraTixBaseViewController(activity, session), FooterContract.NavigationPresenter, FooterContract.URLPresenter {

    /**
     * The cast throws ClassCastException at construction if the session's ad is any other type.
     */
    private val offer = params.ad as WebTrafficOffer
    private val header = offer.webTrafficHeader
    internal val trampolineChannel get() = params.trampolineChannel
    val webView = GuardedWebView(activity, offer.userAgent)
    val footerView = FooterView(activity)
    /**
     * Assigned in onCreate before the web view client is set, because PageClient reads it on every
     * finished load.
     */
    internal lateinit var footer: FooterPresenter
    /**
     * showPage starts it with the page's maximum wait; onPageFinished and stopVisit cancel it.
     */
    private val pageTimer = PageReadyTimer(this)
    val closeButton = Button(activity).apply { text = "X" }
    val titleView = TextView(activity)
    val countdownView = TextView(activity)
    val nextButton = Button(activity)
    /**
     * Null until start parses an offer; while null, showPage and leavePage return early and next
     * sees zero pages.
     */
    var pages: WebtrafficOffer? = null
        private set
    /**
     * Index into pages.urls of the page on screen; only showPage changes it.
     */
    var pageIndex = 0
        private set
    /**
     * Cancelled before each new page and in stopVisit, so an old countdown cannot enable the
     * button or complete the ad.
     */
    private var countdownJob: Job? = null
    override var viewing: ViewingSession? = null
        private set
    /** When the current page was shown; 0 once it is left. */
    private var pageShownAt = 0L

    override fun onCreate() {
        super.onCreate()
        titleView.text = html(header.titleText)
        closeButton.setTextColor(color(header.closeButtonColor))
        closeButton.setOnClickListener {
            // The native close action runs first, then the close task, in that order.
            launch {
                NativeCloseAction(this@DraraTixWebTrafficViewController)()
                WebTrafficCloseTask(this@DraraTixWebTrafficViewController).run()
            }
        }
        // Stays disabled until a page's countdown ends; showPage disables it again for each page.
        nextButton.isEnabled = false
        nextButton.setOnClickListener { next() }
        val headerView = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dpToPx(header.minimumHeaderHeight, activity)
            setBackgroundColor(color(header.bgColor))
            addView(closeButton)
            addView(titleView, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(countdownView)
            addView(nextButton)
        }
        root.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(headerView)
            addView(webView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(footerView)
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        footer = FooterPresenter(this, this, offer.footer, footerView, true, module.imageCacheManager)
        // Set after footer exists, since PageClient calls footer on each page load.
        webView.webViewClient = PageClient()
        webView.webChromeClient = ViewChromeClient(this).also { it.fileChooserListener = this }
        launch { ChannelDrainTask(this@DraraTixWebTrafficViewController).run() }
    }

    /** Handles one message from the script. */
    suspend fun handleMessage(message: TrampolineMessage) {
        when (message) {
            is TrampolineMessage.StartWebTraffic -> start(message.offerJson)
            is TrampolineMessage.ShowAlert -> showAlert(AlertDialog.parseAlert(message.alertJson))
            TrampolineMessage.Close -> WebTrafficCloseTask(this).run()
            TrampolineMessage.Dismiss -> WebTrafficDismissTask(this).run()
        }
    }

    private suspend fun start(offerJson: String) {
        // A Failure is reported as a JSON parsing error with severity 3, then takes the same path
        // as an offer with no urls.
        when (val result = WebtrafficOffer.parse(offerJson)) {
            is LoadResult.Success -> {
                pages = result.value
                viewing = ViewingSession.parseSession(offerJson)
                // Progress tracking starts, and is marked STARTED, before the first page loads.
                adTracker().startAdProgressTracking(result.value.viewingId)
                adTracker().updateAdProgressState(AdProgressState.STARTED)
                if (result.value.urls.isEmpty()) onPageReadyTimeout() else showPage(0)
            }
            is LoadResult.Failure -> {
                errorReporter.sendClientError(ClientErrorType.HYPRErrorTypeJSONParsingFailure, result.message, 3)
                onPageReadyTimeout()
            }
        }
    }

    private fun showPage(index: Int) {
        val offer = pages ?: return
        // For example, with 3 urls, index 2 is last: the button shows the finish text and colour,
        // and the countdown's end completes the ad.
        val last = index == offer.urls.lastIndex
        // Runs before pageIndex and pageShownAt are replaced, so the old page's time is sent under
        // the old page's url.
        leavePage()
        pageIndex = index
        pageShownAt = SystemClock.elapsedRealtime()
        countdownJob?.cancel()
        nextButton.isEnabled = false
        nextButton.text = html(if (last) header.finishButtonText else header.nextButtonText)
        nextButton.setBackgroundColor(color(if (last) header.finishButtonColor else header.nextButtonColor))
        webView.loadUrl(offer.urls[index].url)
        // The wait is converted to milliseconds; for example, 10 s gives 10000.
        pageTimer.start(offer.maximumPageLoadWaitTimeInSeconds * 1000L, this)
        module.eventController.sendWebTrafficVisitEvent(offer.urls[index].url, offer.viewingId)
        // With minimumVisitTimeInSeconds 5, the text shows 5, 4, 3, 2 and 1, a second apart, then
        // clears. With 0 or less the loop never runs, so the button is enabled at once.
        countdownJob = launch {
            for (seconds in offer.minimumVisitTimeInSeconds downTo 1) {
                countdownView.text = html(header.countDownText.replace("%s", seconds.toString()))
                delay(1000)
            }
            countdownView.text = ""
            nextButton.isEnabled = true
            // Only the last page's countdown completes the ad.
            if (last) onAdCompleted()
        }
    }

    /** Next page, or on the last page the ad is finished. */
    fun next() {
        // With no offer, count is 0, so a call goes straight to the close task.
        val count = pages?.urls?.size ?: 0
        // With 3 pages, pageIndex 1 shows page 2; pageIndex 2 runs the close task.
        if (pageIndex + 1 < count) showPage(pageIndex + 1) else launch { WebTrafficCloseTask(this@DraraTixWebTrafficViewController).run() }
    }

    private fun showAlert(alert: AlertDialog) {
        // At most the first three buttons are offered.
        val buttons = alert.buttons.orEmpty().take(3)
        showDialog(alert.title, alert.message.orEmpty(), buttons.map { it.name.orEmpty() }) { name ->
            buttons.firstOrNull { it.name == name }?.script?.let { launch { module.jsEngine.evaluate(it) } }
        }
    }

    /** Leaves the page, stops the page timer and countdown; [closing] also stops the page loading. */
    fun stopVisit(closing: Boolean) {
        // leavePage runs first, while pageShownAt still marks the visit.
        leavePage()
        pageTimer.cancel()
        countdownJob?.cancel()
        if (closing) webView.stopLoading()
    }

    /** Sends the time spent on the current page, once, as it is left. */
    private fun leavePage() {
        // pageShownAt is 0 when no page is shown or the page was already left, so the time is sent
        // at most once.
        val offer = pages?.takeIf { pageShownAt > 0 } ?: return
        // Truncated to whole seconds; for example, 2999 ms gives 2.
        val seconds = (SystemClock.elapsedRealtime() - pageShownAt) / 1000
        module.eventController.sendWebTrafficTimeSpent(offer.urls[pageIndex].url,
            JSONObject().put("viewing_id", offer.viewingId).put("time_spent", seconds))
        pageShownAt = 0L
    }

    override fun didTapBack() {
        if (webView.canGoBack()) webView.goBack()
    }

    override fun didTapForward() {
        if (webView.canGoForward()) webView.goForward()
    }

    override fun didTapURL(url: String) = showUrl(url)

    override fun onBack() {
        // Back dismisses the ad rather than navigating the web view's history.
        launch { WebTrafficDismissTask(this@DraraTixWebTrafficViewController).run() }
    }

    override fun onDestroy() {
        // The visit is stopped before the web view is destroyed, so time spent is reported and
        // loading stops first.
        stopVisit(true)
        webView.destroy()
        super.onDestroy()
    }

    private inner class PageClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // Any finished load cancels the timer, including navigation inside the page.
            pageTimer.cancel()
            // getOrNull skips the scripts if pageIndex is outside the url list; the page's scripts
            // run after every finished load.
            pages?.urls?.getOrNull(pageIndex)?.onPageLoadJS?.forEach { view.evaluateJavascript(it, null) }
            // The footer's buttons follow the web view's history after each load.
            footer.enableBackwardNavigation(view.canGoBack())
            footer.enableForwardNavigation(view.canGoForward())
        }
    }

    private fun html(text: String) = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)

    /**
     * Accepts colours with or without a leading '#'; for example, "ff0000" becomes "#ff0000".
     */
    private fun color(hex: String) = JsEvaluator.ColorParser.parseColor(if (hex.startsWith("#")) hex else "#$hex")
}
