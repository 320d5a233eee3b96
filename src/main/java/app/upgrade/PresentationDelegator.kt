package app.upgrade

/**
 * Settings the core script hands to the SDK controller while it initialises.
 */
internal interface PresentationDelegator {
    fun setDurationUpdateEndpoint(durationUpdateEndpoint: String)
    fun setSharingEndpoint(sharingEndpoint: String)
    fun setCompletionEndpoint(completionEndpoint: String)
    fun initializeOm(omSdkUrl: String, omPartnerName: String, omApiVersion: String)
}
