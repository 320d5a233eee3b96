package app.video.controls

import app.vast.actions.dpToPx
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draratix.android.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Video controller bar.
 * Consists of a RelativeLayout, which wraps a CloseButton, a logo ImageView and a countdown TextView.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
internal class VideoControlBar(context: Context, showCloseButton: Boolean) : RelativeLayout(context) {

    /**
     * Adapts a Kotlin lambda to View.OnClickListener. The cast throws if onClick is ever called
     * with a null view.
     */
    private class CloseButtonClickListener(private val onClick: (View) -> Unit) : View.OnClickListener {
        override fun onClick(v: View?) {
            onClick.invoke(v as View)
        }
    }

    private val countdownFormat = SimpleDateFormat("mm:ss", Locale.US).apply {
        // GMT keeps the device time zone offset out of the mm:ss text, so zero formats as "00:00".
        timeZone = TimeZone.getTimeZone("GMT")
    }

    private val closeButton: CloseButton

    private val logoView: ImageView

    private val countdownView: TextView

    init {
        id = R.id.draratix_video_controller_root_view
        tag = VideoControlBar::class.java.simpleName
        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        background = GradientDrawable().apply {
            cornerRadius = 12.0f
            setColor(Color.BLACK)
            alpha = 180
        }

        closeButton = CloseButton(context)

        logoView = ImageView(context).apply {
            id = R.id.draratix_video_controller_logo_imageview
            setImageResource(R.drawable.draratix_video_logo)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            adjustViewBounds = true
        }

        countdownView = TextView(context).apply {
            id = R.id.draratix_video_controller_countdown_view
            text = context.getString(R.string.draratix_count_down_default)
            isSingleLine = true
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(15, context).toFloat())
        }

        // arrange the views depending on whether the close button is shown
        if (!showCloseButton) {
            // logo on the left, close button in the middle, countdown on the right
            addView(logoView, getLayoutParamsForLeftHorizontal())
            // Children are drawn in the order they are added, so if they overlap, the countdown
            // added last draws over the others.
            addView(closeButton, getLayoutParamsForMiddleHorizontal())
            addView(countdownView, getLayoutParamsForRightHorizontal())

            // and keep the close button hidden
            closeButton.visibility = View.INVISIBLE
        } else { // showing close button
            // close button on the left
            addView(closeButton, getLayoutParamsForLeftHorizontal())
            addView(logoView, getLayoutParamsForMiddleHorizontal())
            addView(countdownView, getLayoutParamsForRightHorizontal())
        }
    }


    /**
     * Return layout params aligning a view to the parent's left edge, vertically centered.
     *
     * @return LayoutParams
     */
    private fun getLayoutParamsForLeftHorizontal(): LayoutParams {
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(ALIGN_PARENT_LEFT)
        params.addRule(CENTER_VERTICAL)
        // Places the view 12dp from the left edge, with 8dp above and below; the right-hand params
        // mirror this.
        params.setMargins(dpToPx(12, context), dpToPx(8, context), 0, dpToPx(8, context))
        return params
    }

    /**
     * No horizontal margins, so the view stays exactly centred.
     */
    private fun getLayoutParamsForMiddleHorizontal(): LayoutParams {
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_VERTICAL)
        params.addRule(CENTER_HORIZONTAL)
        params.setMargins(0, dpToPx(8, context), 0, dpToPx(8, context))
        return params
    }

    /**
     * Return layout params aligning a view to the parent's right edge, vertically centered.
     *
     * @return LayoutParams
     */
    private fun getLayoutParamsForRightHorizontal(): LayoutParams {
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_VERTICAL)
        params.addRule(ALIGN_PARENT_RIGHT)
        params.setMargins(0, dpToPx(8, context), dpToPx(12, context), dpToPx(8, context))
        return params
    }

    /**
     * Set the text of countdownView to the given time formatted as mm:ss.
     * Negative values are ignored.
     *
     * @param seconds
     */
    fun setCountdownSeconds(seconds: Int) {
        if (seconds >= 0) {
            val timeString: String = countdownFormat.format(seconds * 1000L)
            countdownView.text = timeString
        }
    }

    /**
     * Every child that moves gets new layout params on each call, so calling again with the same
     * value gives the same layout.
     */
    fun setCloseButtonShown(shown: Boolean) {
        if (shown) {
            logoView.layoutParams = getLayoutParamsForMiddleHorizontal()
            countdownView.layoutParams = getLayoutParamsForRightHorizontal()

            // close button on the left
            closeButton.visibility = View.VISIBLE
            closeButton.layoutParams = getLayoutParamsForLeftHorizontal()
        } else {
            // INVISIBLE rather than GONE keeps the button measured and taking space. It keeps its
            // previous params; only the logo moves to the left slot.
            closeButton.visibility = View.INVISIBLE
            logoView.layoutParams = getLayoutParamsForLeftHorizontal()
            countdownView.layoutParams = getLayoutParamsForRightHorizontal()
        }
    }

    fun setCloseButtonOnClickListener(onClick: (View) -> Unit) {
        // Replaces any click listener set earlier on the close button.
        closeButton.setOnClickListener(CloseButtonClickListener(onClick))
    }

    companion object BarLayouts {

        /**
         * Layout params placing a view centered at the bottom of its parent.
         */
        fun createLayoutParams(context: Context): RelativeLayout.LayoutParams {

            // insets used when the screen is too narrow for the fixed width
            var leftInset = dpToPx(34, context)
            var rightInset = dpToPx(34, context)
            // On a narrow screen the bar fills the parent width minus 34dp on each side and sits
            // 34dp above the bottom edge.
            var width = ViewGroup.LayoutParams.MATCH_PARENT
            var verticalInset = dpToPx(34, context)

            // on a wide enough screen use a fixed width of 270dp without side insets
            if (context.resources.displayMetrics.widthPixels > leftInset + dpToPx(270, context) + rightInset) {
                // On a wide screen CENTER_HORIZONTAL centres the bar, so the side insets are
                // dropped and the bottom gap grows by 1dp.
                verticalInset = dpToPx(35, context)
                width = dpToPx(270, context)
                leftInset = 0
                rightInset = 0
            }

            val layoutParams = RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            layoutParams.setMargins(leftInset, 0, rightInset, verticalInset)
            return layoutParams
        }
    }
}
