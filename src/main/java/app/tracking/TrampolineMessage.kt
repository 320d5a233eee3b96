package app.tracking

/** A message the presentation script sends to the open ad screen. */
sealed class TrampolineMessage {
    class StartWebTraffic(val offerJson: String) : TrampolineMessage()
    class ShowAlert(val alertJson: String) : TrampolineMessage()
    object Close : TrampolineMessage()
    object Dismiss : TrampolineMessage()
}
