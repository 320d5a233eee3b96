package com.draratix.android.sdk.consent

/** The user's consent, as the value the core script reads. */
enum class ConsentStatus(val consent: Int) {
    CONSENT_STATUS_UNKNOWN(0),
    CONSENT_DECLINED(1),
    CONSENT_GIVEN(2)
}
