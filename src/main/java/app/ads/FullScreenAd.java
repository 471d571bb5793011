/*
 * Full-screen ad contract in which loading and showing are separate steps. Each step reports
 * through its own nested callback class, and those classes do nothing unless overridden. isLoaded
 * reports readiness between the two steps.
 */
package app.ads;

import android.app.Activity;

public interface FullScreenAd {
    class LoadCallback {
        public void onAdLoaded() {
        }

        public void onAdFailedToLoad(int errorCode) {
        }
    }

    class ShowCallback {

        public void onAdOpened() {
        }

        public void onAdClosed() {
        }

        public void onFailedToShow(int errorCode) {
        }
    }

    void setAdUnitId(String adUnitId);

    void loadAd(AdWrapper ad, LoadCallback callback);

    void showAd(Activity activity, ShowCallback callback);

    boolean isLoaded();
}
