package app.activity

/** Told when an ad screen opens and when it is gone. */
interface ActivityResultListener {
    fun onAdStarted(adId: String)
    fun onAdFinished(adId: String)
}
