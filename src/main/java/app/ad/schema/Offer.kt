/*
 * Defines the Serializable Offer contract and parses ad JSON into one of its implementations.
 * parseOffer first fills a BasicOffer with the shared fields, then wraps it according to the type
 * field. The type mraid yields an MraidAd, web_traffic yields a WebTrafficOffer with header and
 * footer, and any other type keeps the BasicOffer. Runtime and JSON exceptions are logged,
 * reported through the given ClientErrorControllerIf and returned as a Failure. The isPreloaded
 * flag and the error controller are passed to both URL resolutions.
 */
package app.ad.schema

import app.bitmap.cache.ClientErrorType
import app.bitmap.cache.LoadResult
import app.bitmap.cache.UrlResolver
import app.footer.FooterUiModel
import app.vast.actions.JsEvaluator.Companion.getStringFieldOptionalString
import app.model.header.WebTrafficHeader
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

interface Offer : Serializable {
    val id: String
    val title: String?
    val type: String
    val webviewTimeout: Int
    val allowedOrientation: Orientation
    val initiationTimeoutSeconds: Int
    val isShowCloseButton: Boolean
    val cancellationDialog: CancellationDialog?
    val userAgent: String?
    val description: String?

    companion object OfferParser {
        @JvmOverloads
        fun parseOffer(
            jsonString: String, isPreloaded: Boolean, clientErrorController: ClientErrorControllerIf
        ): LoadResult<Offer> =
            try {
                val jsonObject = JSONObject(jsonString)
                // Only id and type are required through getString, so a missing one throws and
                // fails the parse. Absent numeric fields fall back to 8 for the initiation timeout
                // and 1200 for the webview timeout, and a missing close-button flag reads as
                // false.
                val basicOffer = BasicOffer(
                    id = jsonObject.getString("id"),
                    title = getStringFieldOptionalString(jsonObject, "title"),
                    description = getStringFieldOptionalString(jsonObject, "description"),
                    type = jsonObject.getString("type"),
                    catalogFrameUrl = UrlResolver.resolveUrl(
                        jsonObject, "catalog_frame_url",
                        DraraTixProperties.baseUrl + "/embedded_offers/player",
                        isPreloaded, clientErrorController
                    ),
                    rewardToken = getStringFieldOptionalString(jsonObject, "reward_token"),
                    isShowCloseButton = jsonObject.optBoolean("show_close_button"),
                    initiationTimeoutSeconds = jsonObject.optInt("offer_initiation_timeout_in_seconds", 8),
                    allowedOrientation = jsonObject.optString("allowed_orientation", "").let {
                        // A missing or unknown allowed_orientation, such as "sideways", maps to
                        // ANY.
                        Orientation.OrientationParser.fromKey(it)
                    },
                    webviewTimeout = jsonObject.optInt("webview_timeout", 1200),
                    cancellationDialog = when (val dialogParseResult =
                        CancellationDialog.CancellationDialogParser.parseDialog(
                            getStringFieldOptionalString(jsonObject, "cancellation_dialog")
                        )) {
                        is LoadResult.Success -> {
                            dialogParseResult.value
                        }
                        is LoadResult.Failure -> {
                            // A bad or absent cancellation dialog is not an error for the offer;
                            // it only leaves the field null.
                            null
                        }
                    },
                    userAgent = getStringFieldOptionalString(jsonObject, "user_agent")
                ).let { offer ->
                    when (offer.type) {
                        "mraid" -> {
                            // The page-ready timeout falls back to the basic offer's initiation
                            // timeout, so with neither key present it is 8. The player URL is
                            // resolved with no fallback URL.
                            MraidAd(
                                basic = offer,
                                playerLoadTimeoutInSeconds =
                                jsonObject.optInt("preloaded_mraid_page_ready_timeout",
                                        offer.initiationTimeoutSeconds),
                                mraidPlayerUrl = UrlResolver.resolveUrl(
                                    jsonObject, "preload_player_url", null, isPreloaded, clientErrorController
                                )
                            )
                        }
                        "web_traffic" -> {
                            // Header and footer are parsed from optional objects, so their parsers
                            // receive null when the keys are absent.
                            val header = WebTrafficHeader.parse(
                                jsonObject.optJSONObject("web_traffic_header"))
                            val footer = FooterUiModel.parse(
                                jsonObject.optJSONObject("footer")
                            )
                            // A hidden footer takes the header's background color
                            if (footer.hidden) {
                                footer.backgroundColor = header.bgColor
                            }
                            WebTrafficOffer(
                                basic = offer,
                                skipProscenium = jsonObject.optBoolean("skip_proscenium"),
                                skipThankYou = jsonObject.optBoolean("skip_thank_you_screen"),
                                webTrafficHeader = header,
                                footer = footer
                            )
                        }
                        else -> {
                            // Unrecognized types, including an empty one, still succeed as a plain
                            // BasicOffer.
                            offer
                        }
                    }
                }

                // Despite its name, this value may be an MraidAd or a WebTrafficOffer, since the
                // let above replaced it by type.
                LoadResult.Success(basicOffer)
            } catch (e: RuntimeException) {
                DraraTixLog.e("Exception was thrown parsing Ad: ", e)
                // The error text falls back to the exception's toString when the exception has no
                // message.
                clientErrorController.sendClientError(
                    ClientErrorType.HYPRErrorTypeJSONParsingFailure, e.message ?: e.toString(),
                    2
                )
                LoadResult.Failure("Runtime exception thrown while parsing ad", cause = e)
            } catch (e: JSONException) {
                DraraTixLog.e("Exception was thrown parsing Ad: ", e)
                // This branch is reported with the same error type and code 2 as the runtime
                // branch, so both kinds of failure look alike to the controller.
                clientErrorController.sendClientError(
                    ClientErrorType.HYPRErrorTypeJSONParsingFailure, e.message!!,
                    2
                )
                LoadResult.Failure("JSON Exception thrown while parsing ad", cause = e)
            }
    }
}
