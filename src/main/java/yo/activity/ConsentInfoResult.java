/*
 * Immutable result of a consent-information request: a success flag and the consent status it
 * returned.
 */
package yo.activity;

import com.google.ads.consent.ConsentStatus;

/**
 * The answer of a consent-information update: whether it succeeded and the status it gave.
 */
public class ConsentInfoResult {
    private final boolean success;
    public final ConsentStatus status;

    public ConsentInfoResult(boolean success, ConsentStatus status) {
        this.success = success;
        this.status = status;
    }

    public boolean isSuccess() {
        return success;
    }
}
