package app.consent

import com.draratix.android.sdk.consent.ConsentStatus

/** Keeps the core script told of the user's consent. */
interface ConsentControllerIf {
    fun init()
    fun getGivenConsent(): ConsentStatus

    interface ConsentChangeListener {
        fun onConsentChanged(givenConsent: ConsentStatus)
    }
}
