package app.model.header

import app.vast.actions.optNullableString
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

/**
 * Web traffic header information. This data class contains information about how the
 * header should be displayed.
 * @param bgColor hexadecimal formatted string representing the background color
 * @param titleText title to be displayed in the header
 * @param nextButtonText HTML formatted string representing the text of the next/navigation button
 * @param finishButtonText HTML formatted string representing the text of the finish button
 * @param countDownText HTML formatted countdown text with optional %s
 * @param finishButtonMinWidth integer value representing the minimum width of the finish button
 * @param finishButtonMinHeight integer value representing the minimum height of the finish button
 * @param nextButtonMinWidth integer value representing the minimum width of the navigation/next button
 * @param nextButtonMinHeight integer value representing the minimum height of the navigation/next button
 * @param nextButtonColor hexadecimal formatted string representing the color of the navigation/next button
 * @param finishButtonColor hexadecimal formatted string representing the color of the finish button
 * @param pageIndicatorColor hexadecimal formatted string representing the regular color of the page indicator
 * @param pageIndicatorSelectedColor hexadecimal formatted string representing the selected color of the page indicator
 * @param minimumHeaderHeight integer value representing the minimum height of the header
 * @param closeButtonColor hexadecimal formatted string representing the color of the close button
 * @param chevronColor hexadecimal formatted string representing the color of the chevron button
 * @param spinnerColor (optional) hexadecimal formatted string representing the color of the progress spinner
 */
data class WebTrafficHeader(
    val bgColor: String,
    val titleText: String,
    val nextButtonText: String,
    val finishButtonText: String,
    val countDownText: String,
    val finishButtonMinWidth: Int,
    val finishButtonMinHeight: Int,
    val nextButtonMinWidth: Int,
    val nextButtonMinHeight: Int,
    val nextButtonColor: String,
    val finishButtonColor: String,
    val pageIndicatorColor: String,
    val pageIndicatorSelectedColor: String,
    val minimumHeaderHeight: Int,
    val closeButtonColor: String,
    val chevronColor: String,
    val spinnerColor: String?
) : Serializable {

    /**
     * Defaults apply only when the input object is null. A present object with a missing or
     * mistyped required key throws JSONException instead of falling back.
     */
    companion object WebTrafficHeaderParser {

        /**
         * Parses [WebTrafficHeader] from [JSONObject]. If the input object is null,
         * default values will be returned.
         *
         * @param headerJSON raw header data.
         * @return parsed header.
         * @throws JSONException
         */
        @Throws(JSONException::class)
        fun parse(headerJSON: JSONObject?): WebTrafficHeader {
            // run yields a header for any non-null object, so the elvis branch is reached only for
            // null input. In the defaults, colors are hex digits without a leading '#', and the
            // countdown text holds a %s placeholder.
            return headerJSON?.run {
                val bgColor = getString("header_background_color")
                val titleText = getString("title_text")
                val nextButtonText = getString("next_button_text")
                val finishButtonText = getString("finish_button_text")
                val countDownText = getString("countdown_text")
                // The nested size objects are required. Each lookup throws if the object, or its
                // width or height key, is absent.
                val finishButtonMinWidth = getJSONObject("finish_button_minimum_size").getInt("width")
                val finishButtonMinHeight = getJSONObject("finish_button_minimum_size").getInt("height")
                val nextButtonMinWidth = getJSONObject("next_button_minimum_size").getInt("width")
                val nextButtonMinHeight = getJSONObject("next_button_minimum_size").getInt("height")
                val nextButtonColor = getString("next_button_color")
                val finishButtonColor = getString("finish_button_color")
                val pageIndicatorColor = getString("page_indicator_color")
                val pageIndicatorColorSelected = getString("page_indicator_color_selected")
                val minimumHeaderHeight = getInt("minimum_header_height")
                val closeButtonColor = getString("close_button_color")
                val chevronColor = getString("chevron_color")
                // spinnerColor is the only field typed nullable and the only key read without a
                // throwing getter. The null-input defaults still give it a value.
                val spinnerColor = optNullableString("spinner_tint_color")

                // Arguments are positional and must match the constructor order. Neighbours share
                // types (widths and heights, several color strings), so a swap still compiles.
                WebTrafficHeader(
                    bgColor,
                    titleText,
                    nextButtonText,
                    finishButtonText,
                    countDownText,
                    finishButtonMinWidth,
                    finishButtonMinHeight,
                    nextButtonMinWidth,
                    nextButtonMinHeight,
                    nextButtonColor,
                    finishButtonColor,
                    pageIndicatorColor,
                    pageIndicatorColorSelected,
                    minimumHeaderHeight,
                    closeButtonColor,
                    chevronColor,
                    spinnerColor
                )
            } ?: WebTrafficHeader(
                bgColor = "D9D9D9",
                titleText = "<font color='#3a3a3a'>Some websites</font>",
                nextButtonText = "<font color='#ffffff'>Next</font>",
                finishButtonText = "<font color='#ffffff'>Finish</font>",
                countDownText = "<font color='#5D5D5D'><b>%s</b></font>",
                finishButtonMinWidth = 60,
                finishButtonMinHeight = 20,
                nextButtonMinWidth = 60,
                nextButtonMinHeight = 20,
                nextButtonColor = "527FBD",
                finishButtonColor = "527FBD",
                pageIndicatorColor = "AAAAAA",
                pageIndicatorSelectedColor = "527FBD",
                minimumHeaderHeight = 55,
                closeButtonColor = "5D5D5D",
                chevronColor = "ffffff",
                spinnerColor = "737373"
            )
        }
    }

}
