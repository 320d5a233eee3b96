/*
 * A plain white text view showing a single symbol at 18dp, converted to pixels once when built,
 * under a fixed resource id.
 */
package app.video.controls

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.widget.TextView
import app.vast.actions.dpToPx
import com.draratix.android.R

/** The control bar's close button. */
internal class CloseButton(context: Context) : TextView(context) {
    init {
        id = R.id.draratix_video_controller_close_button
        text = "\u2715"
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(18, context).toFloat())
    }
}
