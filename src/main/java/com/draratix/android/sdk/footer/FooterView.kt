/*
 * Lays out a horizontal footer of back and forward buttons, an icon, a stretching text and a
 * second icon, and forwards taps to the presenter. setText turns each HTML link into a span that
 * calls presenter.didTapURL instead of opening the link. setPresenter must run before any tap,
 * because the buttons and links read the lateinit presenter.
 */
package com.draratix.android.sdk.footer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.vast.actions.dpToPx

/** The ad footer: back/forward buttons, two icons and a text whose links open in the ad's web view. */
class FooterView(context: Context) : LinearLayout(context), FooterContract.View {
    /**
     * A tap before setPresenter throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: FooterContract.Presenter
    val backButton = Button(context).apply { text = "<"; setOnClickListener { presenter.didTapBack() } }
    val forwardButton = Button(context).apply { text = ">"; setOnClickListener { presenter.didTapForward() } }
    private val icon1 = ImageView(context)
    private val icon2 = ImageView(context)
    /**
     * LinkMovementMethod lets the clickable spans in the text receive taps.
     */
    val textView = TextView(context).apply { gravity = Gravity.CENTER; movementMethod = LinkMovementMethod.getInstance() }

    init {
        gravity = Gravity.CENTER_VERTICAL
        listOf(backButton, forwardButton, icon1).forEach { addView(it) }
        // Zero width with weight 1 makes the text take all the space left between the icons.
        addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(icon2)
    }

    override fun setPresenter(presenter: FooterContract.Presenter) {
        this.presenter = presenter
    }

    override fun setVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Takes dp and converts to pixels before applying it.
     */
    override fun setMinimumHeight(minHeight: Int) = super.setMinimumHeight(dpToPx(minHeight, context))

    override fun enableNavigation(enable: Boolean) {
        backButton.visibility = if (enable) View.VISIBLE else View.GONE
        // Forward copies back's visibility, so both buttons show or hide together.
        forwardButton.visibility = backButton.visibility
    }

    override fun setText(text: String) {
        val spans = SpannableString(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY))
        // Each URLSpan is replaced by a ClickableSpan over the same range, then removed, so the
        // presenter alone handles the tap.
        spans.getSpans(0, spans.length, URLSpan::class.java).forEach { span ->
            val link = object : ClickableSpan() {
                override fun onClick(widget: View) = presenter.didTapURL(span.url)
            }
            spans.setSpan(link, spans.getSpanStart(span), spans.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spans.removeSpan(span)
        }
        textView.text = spans
    }

    override fun setIcon1(bitmap: Bitmap, width: Int, height: Int, alignment: String) = setIcon(icon1, bitmap, width, height)

    override fun setIcon2(bitmap: Bitmap, width: Int, height: Int, alignment: String) = setIcon(icon2, bitmap, width, height)

    private fun setIcon(view: ImageView, bitmap: Bitmap, width: Int, height: Int) {
        view.setImageBitmap(bitmap)
        // Width and height are given in dp and converted to pixels; the icon's layout params are
        // replaced.
        view.layoutParams = LayoutParams(dpToPx(width, context), dpToPx(height, context))
    }

    /**
     * A context that is not an Activity is never counted as invalid.
     */
    override fun isContextInvalid() = (context as? Activity)?.let { it.isFinishing || it.isDestroyed } ?: false

    override fun enableBackNavigation(enable: Boolean) {
        backButton.isEnabled = enable
    }

    override fun enableForwardNavigation(enable: Boolean) {
        forwardButton.isEnabled = enable
    }
}
