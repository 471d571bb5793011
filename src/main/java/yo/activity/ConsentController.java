/*
 * Tracks ad consent through the consent SDK. consentStatus is this controller's own copy:
 * loadSavedConsentStatus seeds it from preferences, and info results and the consent form update
 * it. Each change is announced through consentEvent. needsConsent and isPersonalizedAdsAllowed
 * instead query the SDK's ConsentInformation directly. loadConsentForm builds a form whose
 * listener shows it once loaded, unless dispose has run.
 */
package yo.activity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.net.MalformedURLException;
import java.net.URL;

import rs.lib.mp.Log2;
import rs.lib.mp.event.Signal;

import rs.lib.mp.Config;
import rs.lib.mp.Diagnostics;

import yo.app.AppContext;
import yo.host.HostApp;
import yo.host.model.prefs.ConsentPreferences;

public class ConsentController {
    /**
     * Dispatched with a null payload, so listeners must read the state themselves.
     */
    public Signal consentEvent = new Signal<>();
    /**
     * Stays UNKNOWN until a saved, received or form status replaces it.
     */
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    /**
     * Checked only when the form finishes loading; the other listener callbacks still run after
     * dispose.
     */
    private boolean disposed = false;

    private final AppContext host;
    private ConsentForm consentForm;

    private ConsentFormListener consentFormListener = new ConsentFormListener() {
        @Override
        public void onConsentFormLoaded() {
            if (disposed) return;
            consentForm.show();
        }

        @Override
        public void onConsentFormOpened() {
        }

        @Override
        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
            // Choosing ad-free switches the main fragment to page 0, whether or not the status
            // changed.
            if (userPrefersAdFree) {
                ((HostFragment) host.getMainFragment()).selectPage(0);
            }
            // Dispatches only when the form's status differs from the one last stored here.
            if (ConsentController.this.consentStatus == consentStatus) return;
            ConsentController.this.consentStatus = consentStatus;
            // Stored by enum name so that loadSavedConsentStatus can restore it with valueOf.
            ConsentPreferences.setStatus(consentStatus.name());
            consentEvent.dispatch(null);
        }

        @Override
        public void onConsentFormError(String errorDescription) {
            // The description is set as a custom key before the exception is logged, so the report
            // carries it.
            Diagnostics.setCustomKey("errorDescription", errorDescription);
            Diagnostics.logException(new RuntimeException("onConsentFormError()"));
        }
    };

    public ConsentController(AppContext host) {
        this.host = host;
    }

    /**
     * A failed result changes nothing. A successful one dispatches even when the status is
     * unchanged, unlike the form path.
     */
    public void onConsentInfoReceived(ConsentInfoResult e) {
        if (!e.isSuccess()) return;
        consentStatus = e.status;
        consentEvent.dispatch(null);
    }

    public void dispose() {
        // Only sets a flag; a form that is loading is not cancelled.
        disposed = true;
    }

    public boolean needsConsent() {
        ConsentInformation instance = ConsentInformation.getInstance(host.getAndroidContext());
        // Consent is needed only inside the EEA or where the location is unknown, and only while
        // the status is UNKNOWN.
        if (!instance.isRequestLocationInEeaOrUnknown()) {
            return false;
        }
        ConsentStatus status = instance.getConsentStatus();
        return status == ConsentStatus.UNKNOWN;
    }

    public void loadConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://weather-app.example/mobile_privacy_policy.php");
        } catch (MalformedURLException e) {
            Log2.exception(e);
        }
        // Offers personalized, non-personalized and ad-free choices. load() is asynchronous, and
        // onConsentFormLoaded shows the form.
        consentForm = new ConsentForm.Builder(host.getAndroidContext(), privacyUrl).withListener(consentFormListener).withPersonalizedAdsOption().withNonPersonalizedAdsOption().withAdFreeOption().build();
        consentForm.load();
    }

    public boolean isPersonalizedAdsAllowed() {
        // With GDPR support off, personalized ads are always allowed. Otherwise they are allowed
        // only outside the EEA-or-unknown area or with an explicit PERSONALIZED status.
        boolean gdprSupported = HostApp.get().getSettings().getBoolean("support_gdpr");
        if (!gdprSupported) return true;
        ConsentInformation instance = ConsentInformation.getInstance(host.getAndroidContext());
        if (!instance.isRequestLocationInEeaOrUnknown()) {
            return true;
        }
        ConsentStatus status = instance.getConsentStatus();
        return status == ConsentStatus.PERSONALIZED;
    }

    public void loadSavedConsentStatus() {
        String statusStr = ConsentPreferences.getStatus();
        // A missing preference means UNKNOWN; any stored value must match an enum name for
        // valueOf.
        consentStatus = statusStr == null ? ConsentStatus.UNKNOWN : ConsentStatus.valueOf(statusStr);
        // Debug builds force EEA geography so that the consent paths can be exercised.
        if (Config.debug) {
            ConsentInformation instance = ConsentInformation.getInstance(host.getAndroidContext());
            instance.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        }
    }
}
