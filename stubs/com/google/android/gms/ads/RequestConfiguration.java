// Stand-in for the Google Mobile Ads SDK: RequestConfiguration, the global child-directed / age / rating settings.
package com.google.android.gms.ads;

public final class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;

    /**
     * The stub keeps these values with no public getters, unlike the Mobile Ads SDK, whose
     * RequestConfiguration has getTagForChildDirectedTreatment, getTagForUnderAgeOfConsent and
     * getMaxAdContentRating.
     */
    final int childDirected, underAgeOfConsent;
    final String maxAdContentRating;

    private RequestConfiguration(Builder b) {
        childDirected = b.childDirected;
        underAgeOfConsent = b.underAgeOfConsent;
        maxAdContentRating = b.maxAdContentRating;
    }

    public Builder toBuilder() {
        return new Builder().setTagForChildDirectedTreatment(childDirected)
                .setTagForUnderAgeOfConsent(underAgeOfConsent).setMaxAdContentRating(maxAdContentRating);
    }

    @Override
    public String toString() {
        return "childDirected=" + childDirected + " underAgeOfConsent=" + underAgeOfConsent + " maxRating=" + maxAdContentRating;
    }

    public static final class Builder {
        private int childDirected = -1, underAgeOfConsent = -1;
        private String maxAdContentRating = "";

        public Builder setTagForChildDirectedTreatment(int tag) { childDirected = tag; return this; }
        public Builder setTagForUnderAgeOfConsent(int tag) { underAgeOfConsent = tag; return this; }
        public Builder setMaxAdContentRating(String rating) { maxAdContentRating = rating; return this; }
        public RequestConfiguration build() { return new RequestConfiguration(this); }
    }
}
