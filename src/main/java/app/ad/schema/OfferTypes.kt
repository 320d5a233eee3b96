/*
 * Defines the basic offer's data and two richer offer kinds, MraidAd and WebTrafficOffer. Both
 * implement Offer by delegating every Offer member to their wrapped BasicOffer.
 */
package app.ad.schema

import app.footer.FooterUiModel
import app.model.header.WebTrafficHeader

data class BasicOffer(
    override val id: String,
    override val title: String?,
    override val description: String?,
    override val type: String,
    val catalogFrameUrl: String?,
    val rewardToken: String?,
    override val isShowCloseButton: Boolean,
    override val initiationTimeoutSeconds: Int,
    override val allowedOrientation: Orientation,
    override val webviewTimeout: Int,
    override val cancellationDialog: CancellationDialog?,
    override val userAgent: String?
) : Offer

/**
 * Only the extra player fields live here; id, title and the other Offer members come from basic.
 */
class MraidAd(
    val basic: BasicOffer,
    val playerLoadTimeoutInSeconds: Int,
    val mraidPlayerUrl: String?
) : Offer by basic

internal class WebTrafficOffer(
    val basic: BasicOffer,
    val skipProscenium: Boolean,
    val skipThankYou: Boolean,
    val webTrafficHeader: WebTrafficHeader,
    val footer: FooterUiModel
) : Offer by basic
