/*
 * Keeps one reusable interstitial ad for the app. load creates the ad on first use, then builds a
 * request that may carry the current landscape location, and show displays the ad and logs an
 * impression. Ad callbacks arrive through myAdListener, which reports load results on the
 * inherited onLoadFinish signal and, after the user closes the ad, signals onClosed and starts the
 * next load. dispose sets the inherited disposing flag and detaches the listener, so later loads
 * return early and show throws.
 */
package yo.app.view.ads;

import android.location.Location;
import android.os.Bundle;

import rs.lib.mp.Log2;
import app.ads.AdListener2;
import app.ads.AdWrapper;
import app.ads.LocationAdBuilder;
import app.ads.ShowableAd;

import rs.lib.mp.Analytics;
import rs.lib.mp.climate.LocationDescriptor;

import yo.activity.ConsentController;
import yo.app.AppContext;
import yo.host.HostApp;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;

public class InterstitialOwner extends AdNetworkInterstitialOwner {
	private final AppContext myApp;
	private ShowableAd myInterstitial;

	public InterstitialOwner(AppContext app) {
		this.myApp = app;
	}

	@Override
	public void dispose() {
        // The flag is set first so that a load call or an onAdLoaded callback running after
        // dispose sees it and does nothing.
        this.myIsDisposing = true;
        if (this.myInterstitial == null) return;
        // Detaching the listener stops the released ad from calling back into this owner.
        this.myInterstitial.setAdListener(null);
        this.myInterstitial = null;
	}

	@Override
	public boolean isLoaded() {
	    // Reading the field once keeps the null check and the isLoaded call on the same object,
	    // even if dispose clears the field in between.
	    ShowableAd interstitial = this.myInterstitial;
	    return interstitial != null && interstitial.isLoaded();
	}
	
	@Override
	public void load() {
		if (this.myIsDisposing) return;
        // The ad object is created only on the first load. Every later load reuses it with the
        // same unit id and listener.
        if (this.myInterstitial == null) {
            this.myInterstitial = HostApp.getInstance().adManager.createShowableAd(this.myApp.getContext());
            this.myInterstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            this.myInterstitial.setAdListener(this.myAdListener);
        }
        LocationAdBuilder requestBuilder = HostApp.getInstance().adManager.createLocationBuilder();
        // load must not be called while an ad is ready or a request is pending. Both checks read
        // the state of the reused ad object.
        if(isLoaded()) {
            throw new IllegalStateException("Already loaded");
        }
        if(isLoading()) {
            throw new IllegalStateException("Loading is in progress");
        }

        boolean adSetLocation = HostApp.getInstance().getSettings().getBoolean("ad_set_location");

        LocationModel locationModel = HostApp.getInstance().getModel().getLandscapeModel();
        LocationInfo info = LocationInfos.get(locationModel.resolveId(locationModel.getCurrentId()));
        // Location is attached only when the current location has info with a descriptor and the
        // ad_set_location setting is on. Otherwise the request goes out without it.
        if (info != null) {
            LocationDescriptor point = info.getLocationDescriptor();
            if (point != null && adSetLocation) {
                Location location = new Location("sampleapp");
                location.setLatitude(point.getLatitude());
                location.setLongitude(point.getLongitude());
                location.setAccuracy(1000);
                requestBuilder.setLocation(location);
            }
        }

        ConsentController consent = this.myApp.getConsentController();
        // This runs after the location step, so missing personalized-ads consent removes any
        // location set above. With no consent controller, the location stays.
        if (consent != null && !consent.isPersonalizedAdsAllowed()) {
            requestBuilder.clearLocation();
        }

        AdWrapper request = requestBuilder.build();
        // Passes the built request to the ad. The result comes back through myAdListener.
        this.myInterstitial.setLoadListener(request);
	}

    @Override
    public boolean isLoading() {
        ShowableAd interstitial = this.myInterstitial;
        return interstitial != null && interstitial.isLoading();
    }

    @Override
    public void show() {
        // show needs the ad that load creates. After dispose the field is null, so this throws.
        if (this.myInterstitial == null) throw new RuntimeException("myInterstitial is null, AdmobInterstialOwnder diposed");
        // An ad that is not ready is only logged; show is still called.
        if(!this.myInterstitial.isLoaded()) {
            Log2.warning("Interstitial is not loaded yet");
        }
        this.myInterstitial.show();
        Bundle eventBundle = new Bundle();
        eventBundle.putString("ad_type", "interstitial");
        HostApp.getInstance().analytics.logEvent("AdImpression", eventBundle);
    }

    private AdListener2 myAdListener = new AdListener2() {
        @Override
        public void onAdClosed() {
            // Listeners learn of the close before the next ad starts loading, so they can wait on
            // onLoadFinish again.
            InterstitialOwner.this.myIsReady = false;
            InterstitialOwner.this.onClosed.dispatch(null);
            InterstitialOwner.this.load();
        }

        @Override
        public void onAdImpression() {
            Bundle eventBundle = new Bundle();
            eventBundle.putString("ad_type", "interstitial");
            HostApp.getInstance().analytics.logEvent("AdImpression", eventBundle);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Log2.logTo(Log2.defaultTarget, "Admob.interstitial.onAdLoaded()");
            // A load that completes after dispose is logged but not reported to listeners.
            if (InterstitialOwner.this.myIsDisposing) return;
            InterstitialOwner.this.onLoadFinish.dispatch(null);
        }

        @Override
        public void onAdFailedToLoad(int errorCode, String internalMessage) {
            Log2.warning("Admob.interstitial.onAdFailedToLoad()");
            new AdLoadEvent().errorCode = errorCode;
            // A failure dispatches the same null event as a successful load.
            InterstitialOwner.this.onLoadFinish.dispatch(null);
        }

        @Override
        public void onAdClicked() {
            // Each click is logged twice: once under the general Analytics event name, and once
            // through the host analytics as AdClick tagged interstitial.
            Analytics.logEvent("interstitial_ad_clicked", null);
            Bundle eventBundle = new Bundle();
            eventBundle.putString("ad_type", "interstitial");
            HostApp.getInstance().analytics.logEvent("AdClick", eventBundle);
        }
    };
}
