/*
 * Holds a built SDK AdRequest behind the app's AdWrapper type, so the loaders here can cast getAd
 * back and hand it to the SDK.
 */
package yo.host.ads;

import com.google.android.gms.ads.AdRequest;

import app.ads.AdWrapper;
import kotlin.jvm.internal.Intrinsics;

public final class AdRequestWrapper implements AdWrapper {
    private final AdRequest adRequest;

    public AdRequestWrapper(AdRequest adRequest) {
        Intrinsics.checkNotNullParameter(adRequest, "native");
        this.adRequest = adRequest;
    }

    @Override
    public AdRequest getAd() {
        return this.adRequest;
    }
}
