/*
 * Builds a footer icon from JSON; a null object gives null, and missing keys take the optString
 * and optInt defaults instead of throwing.
 */
package app.footer

import java.io.Serializable
import org.json.JSONObject

/**
 * An icon of the footer, parsed from JSON
 */
class FooterImage(val url: String, val width: Int, val height: Int, val alignment: String) : Serializable {
    companion object {
        fun parse(json: JSONObject?): FooterImage? = json?.let {
            FooterImage(it.optString("url"), it.optInt("width"), it.optInt("height"), it.optString("alignment"))
        }
    }
}
