/*
 * Builds SDK ad requests through one reused AdRequest.Builder: setLocation adds a location to it,
 * clearLocation swaps in a fresh builder, and build wraps the current result in an
 * AdRequestWrapper.
 */
package yo.host.ads;

import android.location.Location;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import app.ads.AdWrapper;
import app.ads.LocationAdBuilder;
import kotlin.jvm.internal.Intrinsics;

public final class NoAdProvider implements LocationAdBuilder {
    /**
     * The builder is reused, so settings accumulate across calls and every build includes them,
     * until clearLocation starts a fresh one.
     */
    private AdRequest.Builder requestBuilder = new AdRequest.Builder();

    @Override
    public void clearLocation() {
        // The fresh builder drops any location set earlier and carries the "npa" extra for the
        // AdMob adapter, which asks for non-personalized ads; builds keep it until the next call,
        // while the initial builder has no such extra.
        this.requestBuilder = new AdRequest.Builder();
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        this.requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
    }

    @Override
    public void setLocation(Location location) {
        Intrinsics.checkNotNullParameter(location, "location");
        this.requestBuilder.setLocation(location);
    }

    @Override
    public AdWrapper build() {
        AdRequest request = this.requestBuilder.build();
        Intrinsics.checkNotNullExpressionValue(request, "native.build()");
        return new AdRequestWrapper(request);
    }
}
