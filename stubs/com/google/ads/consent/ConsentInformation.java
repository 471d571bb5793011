// Stand-in for the Google consent SDK (com.google.android.ads.consent:consent-library), which no registry serves here.
// The user counts as outside the EEA unless a debug geography says otherwise. The status and the
// debug geography are kept in the app's shared preferences.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private static final String PREFS = "consent_stand_in";
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        // Each call makes a new object, unlike the SDK's single shared instance; the objects still
        // agree because all state lives in the same preferences file.
        return new ConsentInformation(context);
    }

    public void setDebugGeography(DebugGeography geography) {
        prefs.edit().putString("debug_geography", geography.name()).apply();
    }

    public DebugGeography getDebugGeography() {
        return DebugGeography.valueOf(prefs.getString("debug_geography", DebugGeography.DEBUG_GEOGRAPHY_DISABLED.name()));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return getDebugGeography() == DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).apply();
    }
}
