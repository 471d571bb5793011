/*
 * Wraps one rewarded-ad loader obtained from the host's ad provider and republishes its load and
 * show callbacks as signals. It also tracks three pieces of state: whether a load is in flight,
 * the last load error code, and whether the last shown ad earned a reward. load() builds the
 * request, dropping location when consent forbids personalized ads, and the shared adLoadCallback
 * clears the loading flag and then fires onAdLoaded or onAdLoadError. showAd() does nothing until
 * an ad is loaded. When the shown ad closes, the next load is requested before onAdClosed fires.
 */
package yo.app.view.ads;

import android.os.Bundle;

import rs.lib.mp.Log2;
import app.ads.LocationAdBuilder;
import app.ads.RewardItem2;
import app.ads.RewardedAdLoadListener;
import app.ads.RewardedAdLoader;
import app.ads.RewardedAdShowListener;
import rs.lib.mp.event.Signal;

import rs.lib.mp.Config;

import yo.activity.ConsentController;
import yo.app.AppContext;
import yo.host.HostApp;

public class RewardedVideoOwner {
	public static final String LOG_TAG = "RewardedVideoOwner";
	/**
	 * One listener is reused for every load() call. Both outcomes clear myIsLoading, so a later
	 * load() is accepted again.
	 */
	RewardedAdLoadListener adLoadCallback = new RewardedAdLoadListener() {
		@Override
		public void onRewardedAdFailedToLoad(int code) {
			log("onRewardedVideoAdFailedToLoad: code=%d", code);
			// The code stays readable through getLastLoadError() until the next load() resets it
			// to 0.
			myLastLoadError = code;
			// 3 - no fill
			if (code == 3) {
				RewardedVideoOwner.this.log("No fill");
			}
			myIsLoading = false;
			onAdLoadError.dispatch(null);
		}

		@Override
		public void onRewardedAdLoaded() {
			log("onRewardedVideoAdLoaded");
			myIsLoading = false;
			onAdLoaded.dispatch(null);
		}
	};

	public Signal onAdClosed = new Signal();
	public Signal onAdLoaded = new Signal();
	public Signal onAdLoadError = new Signal();
	public Signal onRewarded = new Signal();


	private final AppContext myApp;
	private int myLastLoadError;
	RewardedAdLoader myRewardedAd;
	private boolean myRewarded;
	private boolean myIsLoading;


	public RewardedVideoOwner(AppContext app) {
		myApp = app;

		String unitId = null;
		if (Config.USE_TEST_ADS) {
			unitId = "ca-app-pub-3940256099942544/5224354917"; //Test
		}
		else {
			unitId = "YOUR_REWARDED_AD_UNIT_ID"; //REAL
		}

		// The loader is created once per owner and reused for every load and show.
		myRewardedAd = HostApp.getInstance().adProvider.createRewardedAd(myApp.getContext(), unitId);
	}

	private void log (String message, Object... args) {
		if (!Config.DEBUG_LOG) return;
		Log2.log(LOG_TAG, message, args);
	}

	public void dispose() {
		log("dispose");
		myRewardedAd = null;

		// Clearing the signals drops every listener other objects attached.
		onAdClosed.clear();
		onAdLoaded.clear();
		onAdLoadError.clear();
		onRewarded.clear();

	}

	public int getLastLoadError() {
		return myLastLoadError;
	}

	public boolean isLoaded() {
		return myRewardedAd.isLoaded();
	}

	public boolean isLoading() {
		return myIsLoading;
	}

	public boolean isRewarded() {
		return myRewarded;
	}

	public void load() {
		// Callers must check isLoaded() and isLoading() before calling, because both states throw
		// here instead of being ignored.
		if (myRewardedAd.isLoaded()) throw new IllegalStateException("Already loaded");
		if (myIsLoading) throw new IllegalStateException("Attempt to load while loading");

		// The flag is set before loadAd, so a callback delivered during that call still leaves it
		// cleared.
		myIsLoading = true;
		LocationAdBuilder builder = HostApp.getInstance().adProvider.createLocationBuilder();
		ConsentController consentController = myApp.getConsentController();
		// Location is kept when there is no consent controller or when personalized ads are
		// allowed; it is removed only on an explicit refusal.
		if (consentController != null) {
			boolean isPersonalizedAdsAllowed = consentController.isPersonalizedAdsAllowed();
			if (!isPersonalizedAdsAllowed) {
				builder.clearLocation();
			}
		}
		myLastLoadError = 0;
		myRewardedAd.loadAd(builder.build(), adLoadCallback);
	}

	public void pause () {
		log("pause");
	}

	public void resume() {
		log("resume");
	}

	public void showAd() {
		// The flag is reset even when nothing gets shown, so isRewarded() is true only if this
		// particular show earned a reward.
		myRewarded = false;
		boolean loaded = this.isLoaded();
		log("showAd: loaded=%b", loaded);
		if (!loaded) return;

		Bundle params = new Bundle();
		params.putString("ad_type", "rewarded_video");
		HostApp.getInstance().analytics.logEvent("AdImpression", params);
		RewardedAdShowListener callback = new RewardedAdShowListener() {
			@Override
			public void onRewardedAdOpened() {
				Bundle params = new Bundle();
				params.putString("ad_type", "rewarded_video");
				HostApp.getInstance().analytics.logEvent("AdClick", params);
				log("onRewardedVideoAdOpened");
			}

			@Override
			public void onRewardedAdClosed() {
				log("onRewardedVideoAdClosed");
				// Reloading before dispatching means onAdClosed listeners already see isLoading()
				// true for the next ad.
				RewardedVideoOwner.this.load();
				onAdClosed.dispatch(null);
			}

			@Override
			public void onRewardedAdFailedToShow(int code) {
			}

			@Override
			public void onUserEarnedReward(RewardItem2 reward) {
				log("onRewarded");
				Bundle params = new Bundle();
				HostApp.getInstance().analytics.logEvent("rewarded", params);
				// The flag is set before dispatch and stays true through the close, so close
				// handlers reading isRewarded() get the earned result.
				myRewarded = true;
				onRewarded.dispatch(null);
			}
		};

		this.myRewardedAd.showAd(myApp.getActivity(), callback);
	}

}
