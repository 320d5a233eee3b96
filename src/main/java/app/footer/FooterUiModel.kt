/*
 * Holds the footer's text, colour, height, visibility and up to two images, built from a JSON
 * object by parse. A null object yields one shared hidden instance.
 */
package app.footer

import java.io.Serializable
import org.json.JSONObject

/**
 * Represents the data for the footer, parsed from JSON
 */
internal class FooterUiModel(val text: String? = null,
                             var backgroundColor: String? = null,
                             val minHeight: Int = 0,
                             val image1: FooterImage? = null,
                             val image2: FooterImage? = null,
                             val hidden: Boolean = false): Serializable {

    companion object {
        /**
         * A single shared instance with hidden=true and all other fields at their defaults.
         */
        private val EMPTY = FooterUiModel(hidden = true)

        fun parse(json: JSONObject?): FooterUiModel {
            return if (json != null) {
                var image1: FooterImage? = null
                var image2: FooterImage? = null
                // Only the first two entries are read, and each must be an object whose "image"
                // key is handed to FooterImage.parse. Any further entries are ignored.
                if (json.has("images")) {
                    val images = json.getJSONArray("images")
                    image1 = if (images.length() > 0) {
                        FooterImage.parse((images[0] as JSONObject).optJSONObject("image"))
                    } else null
                    image2 = if (images.length() > 1) {
                        FooterImage.parse((images[1] as JSONObject).optJSONObject("image"))
                    } else null
                }
                // optString returns an empty string for a missing key, so parsed text is "" rather
                // than null. The height defaults to 51, and hidden is never read from the JSON, so
                // it stays false.
                FooterUiModel(json.optString("text"),
                        json.optString("background_color"),
                        json.optInt("min_height", 51),
                        image1,
                        image2)
            } else {
                EMPTY
            }
        }
        fun empty() = EMPTY
    }
}
