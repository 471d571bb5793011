/*
 * No-op base class for ad lifecycle callbacks, so subclasses override only the events they need.
 * The failure callback rejects a null message.
 */
package app.ads;

import kotlin.jvm.internal.Intrinsics;

public class AdListener2 {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode, String internalMessage) {
        Intrinsics.checkNotNullParameter(internalMessage, "internalMessage");
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
