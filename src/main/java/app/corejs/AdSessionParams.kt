package app.corejs

import app.activity.ActivityResultListener
import app.ad.schema.Offer
import app.presentation.tracking.AdProgressTracking
import app.tracking.TrampolineMessage
import kotlinx.coroutines.channels.ReceiveChannel

/** What an ad screen needs from the session that opens it. */
internal class AdSessionParams(
    val draraTixModule: ControllerApi,
    val ad: Offer,
    val activityResultListener: ActivityResultListener,
    val appToken: String?,
    val sessionId: Long,
    val baseUrl: String,
    val trampolineChannel: ReceiveChannel<TrampolineMessage>,
    val adTracker: AdProgressTracking
)
