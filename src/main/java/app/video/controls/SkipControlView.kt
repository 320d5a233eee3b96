/*
 * Shows a skip countdown label over a video, driven by repeated updateProgress calls that carry
 * the playback time and step size in milliseconds. Each call stores the time and step that the
 * setVisibility override later reads. Once the offset passes, the label switches to the skip text,
 * the view becomes clickable, and the registered SkipControlListener hears of reaching, showing
 * and hiding. Calls are expected on the main thread. The listener must be set before any update
 * that shows or hides the view, since both paths dereference it with !!.
 */
package app.video.controls

import app.vast.actions.dpToPx
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.draratix.android.R
import com.draratix.android.sdk.assert_.ThreadAssert
import java.text.SimpleDateFormat
import java.util.Locale

class SkipControlView(
    context: Context,
    private val skipOffset: Int,
    private val assert: ThreadAssert) : RelativeLayout(context) {
    interface SkipControlListener {
        fun onSkipOffsetReached()
        fun onSkipControllerShown()
        fun onSkipControllerHidden()
    }

    private var skipControllerListener: SkipControlListener? = null

    var visibleWhenSkipOffsetReached = false
    private var currentTime = 0
    private var lastStep = 0
    var alreadyHiddenAfterThreeSeconds = false

    var skipOffsetReached = false

    private val timeFormat = SimpleDateFormat("ss", Locale.US)
    private val skipText: TextView

    init {
        tag = SkipControlView::class.java.simpleName
        id = R.id.draratix_skip_controller
        visibility = INVISIBLE
        isClickable = false
        assert.runningOnMainThread()
        skipText = TextView(context).apply {
            tag = SkipControlView::class.java.simpleName
            text = context.getString(R.string.draratix_skip_in, 30)
            isSingleLine = true
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(15, context).toFloat())
            width = dpToPx(80, context)
            gravity = Gravity.CENTER
            setPadding(0, dpToPx(8, context), 0, dpToPx(8, context))
            background = GradientDrawable().apply {
                cornerRadius = 12.0f
                setColor(Color.BLACK)
                alpha = 180
            }
        }

        addView(skipText)
    }


    /**
     * Remaining time is rounded up to whole seconds before formatting: with skipOffset 5000 and
     * currentTimeInMS 3200, (1800 + 999) / 1000 = 2, so 2000 ms is formatted as "02".
     * onSkipOffsetReached fires at most once, and never when skipOffset is 0.
     */
    fun updateProgress(currentTimeInMS: Int, stepInMS: Int) {
        assert.runningOnMainThread()
        this.currentTime = currentTimeInMS
        this.lastStep = stepInMS
        if (skipOffset - currentTimeInMS > 0) {
            val timeString = timeFormat.format(
                ((skipOffset - currentTimeInMS) + 999) / 1000
            * 1000)
            skipText.text = context.getString(R.string.draratix_skip_in_time, timeString)
        } else {
            skipText.text = context.getString(R.string.draratix_skip_ad)
            isClickable = true

            if (!skipOffsetReached) {
                skipOffsetReached = true
                if(skipOffset != 0) {
                    skipControllerListener?.onSkipOffsetReached()
                }
                if (visibility == VISIBLE) {
                    visibleWhenSkipOffsetReached = true
                }
            }
        }


        // Shows the view during the first three seconds from the offset; with skipOffset 5000,
        // times 5000 through 7999 show it.
        if (currentTimeInMS - skipOffset in 0..2999) {
            visibility = VISIBLE
            skipControllerListener!!.onSkipControllerShown()
        }

        // Hides the view once, either when more than three seconds past the offset or as soon as
        // an update arrives with a step under one second, unless the view was already visible when
        // the offset was reached. The setVisibility override can still force it visible inside its
        // window.
        if ( (currentTimeInMS - skipOffset > 3000 || lastStep in 1..999) &&
            !alreadyHiddenAfterThreeSeconds &&
            !visibleWhenSkipOffsetReached) {

            visibility = GONE
            skipControllerListener!!.onSkipControllerHidden()

            alreadyHiddenAfterThreeSeconds = true
        }

    }

    /**
     * Clearing the step stops the setVisibility override from forcing VISIBLE and removes the
     * short-step hide trigger until the next updateProgress.
     */
    override fun performClick(): Boolean {
        lastStep = 0
        return super.performClick()
    }

    /**
     * If set click listener, we have to set isClickable back to false
     * since isClickable is getting switched by
     * setOnClickListener to true
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        super.setOnClickListener(l)
        isClickable = false
    }

    fun setSkipControllerListener(skipControllerListener: SkipControlListener) {
        this.skipControllerListener = skipControllerListener
    }

    /**
     * Keeps the view visible from one second before until three seconds after
     * the skip offset while progress arrives in steps of at least one second.
     */
    override fun setVisibility(visibility: Int) {
        if ((currentTime - skipOffset) > -1000 &&
                (currentTime - skipOffset) < 3000 &&
                lastStep >= 1000) {
            super.setVisibility(View.VISIBLE)
        } else {
            super.setVisibility(visibility)
        }
    }

    /**
     * Sets visibility directly, skipping the window check in the setVisibility override.
     */
    fun applyVisibility(visibility: Int) {
        super.setVisibility(visibility)
    }
}
