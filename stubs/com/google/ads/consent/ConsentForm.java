// Stand-in for the Google consent SDK (com.google.android.ads.consent:consent-library), which no registry serves here.
// The form is a plain dialog with one button per offered option; the choice is stored as the
// consent status and reported to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Builder builder;
    private AlertDialog dialog;
    private boolean loaded;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    /**
     * Nothing is fetched or rendered here, only the URL is checked; the SDK's form loads its page
     * into a web view before onConsentFormLoaded.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (builder.privacyPolicyUrl == null) {
                if (builder.listener != null) builder.listener.onConsentFormError("No privacy policy URL");
                return;
            }
            loaded = true;
            if (builder.listener != null) builder.listener.onConsentFormLoaded();
        });
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        if (!loaded) {
            if (builder.listener != null) builder.listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(builder.context)
                .setTitle("Ads")
                .setMessage("Privacy policy: " + builder.privacyPolicyUrl)
                .setCancelable(false);
        if (builder.personalized) {
            b.setPositiveButton("Personalized ads", (d, w) -> close(ConsentStatus.PERSONALIZED, false));
        }
        if (builder.nonPersonalized) {
            b.setNegativeButton("Non-personalized ads", (d, w) -> close(ConsentStatus.NON_PERSONALIZED, false));
        }
        if (builder.adFree) {
            b.setNeutralButton("Ad-free version", (d, w) -> close(ConsentStatus.UNKNOWN, true));
        }
        dialog = b.create();
        dialog.show();
        if (builder.listener != null) builder.listener.onConsentFormOpened();
    }

    private void close(ConsentStatus status, boolean adFree) {
        ConsentInformation.getInstance(builder.context).setConsentStatus(status);
        if (builder.listener != null) builder.listener.onConsentFormClosed(status, adFree);
    }

    public static class Builder {
        private final Context context;
        private final URL privacyPolicyUrl;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
            this.privacyPolicyUrl = privacyPolicyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
