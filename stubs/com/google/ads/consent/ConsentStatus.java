// Stand-in for the Google consent SDK (com.google.android.ads.consent:consent-library), which no registry serves here.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
