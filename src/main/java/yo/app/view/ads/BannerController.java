/*
 * Keeps a banner ad in the app's banner container in step with ad entitlement, screen state,
 * orientation and the app lifecycle. start() subscribes to the app's start, stop and native-window
 * events, and validateActive() turns them into pause() or resume(). resume() registers the screen
 * receiver and model listeners, and those listeners call update(). update() works out whether a
 * banner should exist and then requests, releases or reloads it. request() builds the banner,
 * picks its size and starts loading, and the load result arrives in myAdListener.
 */
package yo.app.view.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rs.lib.mp.Log2;
import app.ads.AdListener2;
import app.ads.AdSize2;
import app.ads.AdViewFactory;
import app.ads.AdWrapper;
import app.ads.BannerAd;
import app.ads.LocationAdBuilder;

import kotlin.Unit;

import rs.lib.mp.Analytics;
import rs.lib.mp.climate.LocationDescriptor;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localization;

import yo.activity.ConsentController;
import yo.app.R;
import yo.app.AppContext;
import yo.host.billing.PurchaseLauncher;
import yo.host.HostApp;
import yo.host.model.AppStore;
import yo.host.model.HostModelState;
import yo.host.model.PlatformInfo;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;
import rs.lib.mp.ContextHolder;
import rs.lib.mp.thread.ThreadController;

public class BannerController {
	private static final int BANNER_ID = 1;
	/**
	 * When true, update() logs each request decision it computes.
	 */
	private static boolean TRACE;
	/**
	 * When true, update() drops the banner while the screen is off or a native window is open,
	 * even if ads are enabled.
	 */
	private static boolean DESTROY_BANNER_OFFSCREEN = true;
	private yo.app.AppContext myApp;
	private ViewGroup myContainer;
	private BannerAd myBanner;
	private boolean myAdsEnabled = false;
	private boolean myShowSimpleBannerFirst = false;
	private boolean myIsStarted;
	/**
	 * Starts true so the first resume() gets past its guard; pause() and resume() return early
	 * when the controller is already in the target state.
	 */
	private boolean myIsPaused = true;
	/**
	 * Set by dispose(); asynchronous callbacks check it and return before touching views or the
	 * banner.
	 */
	private boolean myIsDisposing = false;
	private TextView myRemoveTextView;
	/**
	 * Ads container height depending on ad size.
	 */
	private int myAdContainerHeight;
	/**
	 * After a failed load, the next request() forces the smart size; request() clears the flag
	 * once the new load is issued.
	 */
	private boolean myLastRequestFailed = false;

	/**
	 * update() compares this with the current configuration to detect a rotation, which triggers a
	 * banner reload.
	 */
	private int myOrientation = Configuration.ORIENTATION_PORTRAIT;
	private WaitScreen myWaitScreen;

	private boolean myIsScreenOn = true;
	private boolean myIsWaitScreenTransparent = false;
	/**
	 * True while a banner is meant to exist. requestBanner() and releaseBanner() throw if called
	 * in the wrong state, so update() must check this before calling either.
	 */
	private boolean myIsBannerRequested = false;
	/**
	 * Set when the selected location changes while a banner exists, so the next update() reloads
	 * it even without a rotation.
	 */
	private boolean myReloadPending = false;
	private Point myTempPoint = new Point();

	private AdSize2 myBannerSize;
	/**
	 * Recomputed from the main view width on each update(); when non-null in portrait, it
	 * overrides the chosen size for both the banner and the container height.
	 */
	private AdSize2 myAdaptiveBannerSize = null;
	private AdViewFactory advertising;
	/**
	 * The wait screen exists only once the GL side is up, so this hops to the GL thread before
	 * calling glStart().
	 */
	private EventListener onAfterLaunchWaitScreenShown = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myIsDisposing) return;
			myApp.getGlThread().post(this::runGlStart);
		}

		private Unit runGlStart() {
			glStart();
			return null;
		}

	};
	/**
	 * Lifecycle events are ignored until start() sets myIsStarted.
	 */
	private EventListener onStop = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (!myIsStarted) {
				return;
			}
			validateActive();
		}

	};
	private EventListener onStart = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (!myIsStarted) {
				return;
			}
			validateActive();
		}

	};
	/**
	 * The open state of a native window feeds the pause decision in validateActive().
	 */
	private EventListener onNativeWindowOpen = (event) -> validateActive();
	private EventListener onNativeWindowClose = (event) -> validateActive();
	/**
	 * A rotation goes through update(), which reloads the banner, and then resizes the stub text
	 * for the new orientation.
	 */
	private EventListener onOrientationChange = (e) -> {
		update();
		updateStub();
	};


	private EventListener onLicenseChange = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			if (myIsDisposing) return;
			update();
		}
	};
	/**
	 * Location changes matter only while a banner exists; the pending flag makes update() rebuild
	 * the request with the new location.
	 */
	private EventListener onLocationManagerChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (!myIsBannerRequested) {
				return;
			}
			myReloadPending = true;
			update();
		}
	};
	private EventListener onRemoteConfigChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
		}
	};

	/**
	 * Registered in resume() and unregistered in pause(); update() drops the banner while the
	 * screen is off.
	 */
	private BroadcastReceiver myScreenOnBroadcastReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				BannerController.this.myIsScreenOn = true;
				BannerController.this.update();
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				BannerController.this.myIsScreenOn = false;
				BannerController.this.update();
			}

		}
	};
	private EventListener onWaitScreenVisibleChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			myIsWaitScreenTransparent = myWaitScreen.isTransparent();
			// update() asserts the main thread, so the work is posted there.
			ThreadController.main().post(this::runUpdate);
		}

		private Unit runUpdate() {
			if (myIsDisposing) return null;
			update();
			return null;
		}

	};

	private android.view.View.OnClickListener onNoAdsClick = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Context c = myApp.getContext();
			long sale = HostApp.getInstance().getRemoteConfig().getSalePercent();
			// With any non-zero sale percent, a click starts the purchase flow directly, except in
			// app mode 2, where it does nothing. Without a sale, it opens the remove-ads screen.
			if (sale != 0) {
				if (myApp.getMode() != 2) {
					PurchaseLauncher.launch(c, false);
				}
				return;
			}
			myApp.showRemoveAds(0);
		}
	};

	private AdListener2 myAdListener = new AdListener2() {
		@Override
		public void onAdClosed() {
		}

		@Override
		public void onAdFailedToLoad(int errorCode, String errorReason) {
			// The stub reappears in place of the failed ad.
			if (myIsDisposing) return;
			myIsLoaded = false;
			Log2.log(Log2.INFO, String.format("onAdFailedToLoad(%s)", errorReason) + ", mediationAdapter=" + myBanner.getMediationAdapterClassName());
			myContainer.findViewById(R.id.stub).setVisibility(myIsLoaded ? View.INVISIBLE : View.VISIBLE);
			myLastRequestFailed = true;
			// When the simple-size-first path is on and the failed banner used the simple size, a
			// retry runs. Because myLastRequestFailed is now true, that retry picks the smart
			// size.
			if (myShowSimpleBannerFirst && myBannerSize == advertising.createAdSize()) {
				request();
			}
		}

		@Override
		public void onAdLeftApplication() {
			myApp.onAdLeftApplication.dispatch(null);
		}

		@Override
		public void onAdOpened() {
		}

		@Override
		public void onAdLoaded() {
			// Logs an impression and hides the stub under the loaded banner.
			if (myIsDisposing) return;
			myIsLoaded = true;
			Log2.log(Log2.INFO, "BannerController.onAdLoaded(), mediationAdapter=" + myBanner.getMediationAdapterClassName());
			Bundle bundle = new Bundle();
			bundle.putString("ad_type", "banner");
			HostApp.getInstance().analytics.logEvent("AdImpression", bundle);
			show();
			myContainer.findViewById(R.id.stub).setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAdClicked() {
			Analytics.logEvent("banner_ad_clicked", null);
			Bundle bundle = new Bundle();
			bundle.putString("ad_type", "banner");
			HostApp.getInstance().analytics.logEvent("AdClick", bundle);
		}
	};

	private boolean myIsLoaded;

	public BannerController(AppContext app) {
		myApp = app;
		myContainer = app.getBannerContainer();
		// The controller cannot work without the container, so construction fails early.
		if (myContainer == null) {
			throw new IllegalStateException("myContainer missing");
		}
		advertising = HostApp.getInstance().advertising;
		// The smart size is preferred, with a fallback to the fixed size when createSmartAdSize()
		// returns null.
		myBannerSize = advertising.createSmartAdSize();
		if (myBannerSize == null) {
			myBannerSize = advertising.createAdSize();
		}
	}

	private AdWrapper buildAdRequest() {
		LocationAdBuilder builder = advertising.createLocationBuilder();
		boolean boo = HostApp.getInstance().getRemoteConfig().getBoolean("ad_set_location");
		LocationModel m = HostApp.getInstance().getModel().getLandscapeModel();

		// The location is attached only when the remote flag ad_set_location is on and the
		// selected landscape location resolves to an info.
		LocationInfo info = LocationInfos.get(m.resolveId(m.getSelectedId()));
		if (info != null) {
			LocationDescriptor p = info.getLocationDescriptor();
			if (boo) {
				Location l = new Location("sampleapp");
				l.setLatitude(p.getLatitude());
				l.setLongitude(p.getLongitude());
				// Accuracy is given in metres.
				l.setAccuracy(1000);
				builder.setLocation(l);
			}
		}
		ConsentController consentController = this.myApp.getConsentController();
		// Consent wins over the remote flag: any location set above is cleared when personalized
		// ads are not allowed.
		if ((consentController != null) && (!consentController.isPersonalizedAdsAllowed())) {
			builder.clearLocation();
		}
		return builder.build();
	}

	private void glStart() {
		if (myIsDisposing) return;
		// The listener is kept so dispose() can detach it.
		myWaitScreen = myApp.getGlController().screen.getWaitScreen();
		myWaitScreen.onTransparentChange.add(onWaitScreenVisibleChange);
		myIsWaitScreenTransparent = myWaitScreen.isTransparent();
	}

	private void pause() {
		Log2.log(Log2.INFO, "BannerController.pause(), myIsPaused=" + myIsPaused);
		// The guard matters because unregisterReceiver throws if the receiver was never
		// registered; it only runs after resume() has registered it.
		if (myIsPaused) {
			return;
		}
		myIsPaused = true;
		if (myBanner != null) {
			myBanner.pause();
			myBanner.setVisibility(View.INVISIBLE);
		}
		// The stub shows in the banner's place while paused.
		myContainer.findViewById(R.id.stub).setVisibility(View.VISIBLE);

		ContextHolder.getContext().unregisterReceiver(myScreenOnBroadcastReceived);
		myApp.onOrientationChange.remove(onOrientationChange);
		HostApp.getInstance().getModel().getServerState().onChange.removeListener(onLicenseChange);
		HostApp.getInstance().getRemoteConfig().getChangeListeners().remove(onRemoteConfigChange);
		HostApp.getInstance().getModel().getLandscapeModel().onChange.removeListener(onLocationManagerChange);
	}

	private void release() {
		// The listener is detached first so callbacks from the destroyed banner no longer reach
		// this controller.
		myBanner.setAdListener(null);
		myContainer.removeView(myBanner.getView());
		myIsLoaded = false;
		myBanner.destroy();
		myBanner = null;
		myContainer.findViewById(R.id.stub).setVisibility(View.VISIBLE);
	}

	private void releaseBanner() {
		if (!myIsBannerRequested) {
			throw new RuntimeException("myIsBannerRequested is false");
		}
		myIsBannerRequested = false;
		release();
	}

	private void reloadBanner() {
		if (myBanner != null) {
			release();
		}
		request();
	}

	private void requestBanner() {
		if (myIsBannerRequested) {
			throw new RuntimeException("myIsBannerRequested is true");
		}
		myIsBannerRequested = true;
		request();
	}

	private void resume() {
		Log2.log(Log2.INFO, "BannerController.resume(), myIsPaused=" + myIsPaused);
		if (!myIsPaused) {
			return;
		}
		myIsPaused = false;
		PowerManager powerManager = (PowerManager) ContextHolder.getContext().getSystemService(Context.POWER_SERVICE);
		// The receiver only reports later changes, so the current screen state is read here.
		myIsScreenOn = powerManager.isInteractive();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		ContextHolder.getContext().registerReceiver(myScreenOnBroadcastReceived, intentFilter);

		HostApp.getInstance().getModel().getLandscapeModel().onChange.addListener(onLocationManagerChange);
		myApp.onOrientationChange.add(onOrientationChange);
		HostApp.getInstance().getModel().getServerState().onChange.addListener(onLicenseChange);
		HostApp.getInstance().getRemoteConfig().getChangeListeners().add(onRemoteConfigChange);
		if (myBanner != null) {
			myBanner.resume();
			myBanner.setVisibility(View.VISIBLE);
		}
		View stub = myContainer.findViewById(R.id.stub);
		// The stub is GONE when an ad is already loaded and VISIBLE otherwise.
		stub.setVisibility(myIsLoaded ? View.GONE : View.VISIBLE);
		stub.setOnClickListener(onNoAdsClick);

		// update() runs now because listeners may have missed changes while paused.
		update();
	}

	private void show() {
	}

	/**
	 * Chooses the container height in three steps. It starts from the fixed size's height. A smart
	 * size computes its own height for the context. In portrait, an adaptive size wins over both.
	 * The layout params change only when the value differs, so repeated calls don't rewrite the
	 * layout.
	 */
	private void updateAdContainerHeight() {
		if (!myAdsEnabled) {
			return;
		}
		int height = myBannerSize.height;
		AdSize2 defaultBannerSize = advertising.createSmartAdSize();
		if ((defaultBannerSize != null) && (myBannerSize == defaultBannerSize)) {
			height = defaultBannerSize.computeHeight(myApp.getContext());
		}
		if (myAdaptiveBannerSize != null && myOrientation != Configuration.ORIENTATION_LANDSCAPE) {
			height = myAdaptiveBannerSize.height;
		}

		if (myAdContainerHeight != height) {
			myAdContainerHeight = height;
			Log2.info("BannerController, adsContainer.height change, height=" + height);
			myContainer.findViewById(R.id.ads_container).getLayoutParams().height = myAdContainerHeight;
		}
	}

	private void updateContainerVisibility() {
		int visibility = myAdsEnabled ? View.VISIBLE : View.GONE;
		myContainer.setVisibility(visibility);
	}

	/**
	 * For a sale of 30 the stub reads "Sale! 30% off" on a bold orange first line over "Get Full
	 * Version". With no sale it reads just "Remove ads". Text is 16dp in portrait and 14dp
	 * otherwise.
	 */
	private void updateStub() {
		long sale;
		updateAdContainerHeight();
		String removeAdsText = Localization.get("Remove ads");
		String saleText = "";
		sale = HostApp.getInstance().getRemoteConfig().getSalePercent();
		if (sale != 0) {
			saleText = Localization.format("Sale! {0}% off", "" + sale);
			removeAdsText = Localization.get("Get Full Version");
		}
		int textSize = myOrientation == Configuration.ORIENTATION_PORTRAIT ? 16 : 14;
		SpannableString s = new SpannableString(saleText + "\n" + removeAdsText);
		if (!"".equals(saleText)) {
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, saleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new ForegroundColorSpan(0xffffa70d), 0, saleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			myRemoveTextView.setText(s, TextView.BufferType.SPANNABLE);
		} else {
			myRemoveTextView.setText(removeAdsText);
		}
		myRemoveTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	}

	/**
	 * The banner is paused when the controller is not started, the app is in the background or a
	 * native window is open.
	 */
	private void validateActive() {
		boolean shouldBePaused = !myIsStarted || myApp.isInBackground() || myApp.isNativeWindowOpen();
		if (myIsPaused == shouldBePaused) {
			return;
		}

		if (shouldBePaused) {
			pause();
		} else {
			resume();
		}

	}

	public void dispose() {
		Log2.info("BannerController.dispose()");
		// Set first so callbacks racing with teardown return early. If start() never ran, no
		// listeners exist and nothing else needs undoing.
		myIsDisposing = true;
		if (!myIsStarted) return;
		if (myIsBannerRequested) {
			// releaseBanner() runs before pause() so the requested flag is reset and the banner
			// view is removed.
			releaseBanner();
		}
		pause();
		myApp.onStart.remove(onStart);
		myApp.onStop.remove(onStop);
		myApp.onNativeWindowOpen.remove(onNativeWindowOpen);
		myApp.onNativeWindowClose.remove(onNativeWindowClose);
		myIsDisposing = true;

		// Releases any banner still attached after the requested one was freed.
		if (myBanner != null) {
			release();
		}
		if (myWaitScreen != null) {
			myWaitScreen.onTransparentChange.remove(onWaitScreenVisibleChange);
		}
		myApp = null;
		myContainer = null;
		myRemoveTextView = null;
	}

	public yo.app.AppContext getApp() {
		return myApp;
	}

	public ViewGroup getContainer() {
		return myContainer;
	}

	public int getOrientation() {
		return myOrientation;
	}

	public void request() {
		// A fresh banner is created on each call; reloadBanner() releases the old one first.
		myBanner = advertising.createBannerAd(myApp.getContext());
		myBanner.setAdUnitId(PlatformInfo.appStore == AppStore.HUAWEI ? "HUAWEI_BANNER_AD_UNIT_ID" : "ADMOB_BANNER_AD_UNIT_ID");

		String simpleBannerPolicy = HostApp.getInstance().getRemoteConfig().getString("simple_banner_policy");
		boolean portrait = myOrientation != Configuration.ORIENTATION_LANDSCAPE;
		AdSize2 bannerSize = advertising.createSmartAdSize();
		// In portrait, policy "always" uses the fixed size and "condition" does so only when
		// myShowSimpleBannerFirst is set. A prior failure forces the smart size, and a null smart
		// size falls back to the fixed one.
		if (portrait && ("always".equals(simpleBannerPolicy) || ("condition".equals(simpleBannerPolicy) && myShowSimpleBannerFirst))) {
			bannerSize = advertising.createAdSize();
		}
		if (myLastRequestFailed) {
			bannerSize = advertising.createSmartAdSize();
		}
		if (bannerSize == null) {
			bannerSize = advertising.createAdSize();
		}
		// Records the policy size even when the adaptive size below is what the banner actually
		// uses.
		myBannerSize = bannerSize;
		if (myAdaptiveBannerSize != null && myOrientation != Configuration.ORIENTATION_LANDSCAPE) {
			myBanner.setAdSize(myAdaptiveBannerSize);
		} else {
			myBanner.setAdSize(bannerSize);
		}
		myBanner.setAdSizeIndex(BANNER_ID);
		myBanner.setAdListener(myAdListener);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// When paused, the banner is added hidden and paused so it stays out of view until
		// resume().
		if (myIsPaused) {
			myBanner.setVisibility(View.INVISIBLE);
			myBanner.pause();
		}

		myContainer.addView(myBanner.getView(), params);
		myLastRequestFailed = false;
		AdWrapper adRequest = buildAdRequest();
		myIsLoaded = false;

		// Loading starts here with the location-aware request; myIsLoaded has just been reset so
		// the stub logic waits for onAdLoaded.
		myBanner.setLoadListener(adRequest);
	}

	public void start() {
		myIsStarted = true;
		// Seeds the orientation so the first update() doesn't treat it as a rotation.
		myOrientation = myApp.getContext().getResources().getConfiguration().orientation;
		// The text view must be fetched before updateStub() below uses it.
		myRemoveTextView = myApp.getRemoveAdsTextView();
		myApp.onStart.add(onStart);
		myApp.onStop.add(onStop);
		myApp.onNativeWindowOpen.add(onNativeWindowOpen);
		myApp.onNativeWindowClose.add(onNativeWindowClose);

		// resume() runs only when the app is not stopped. validateActive() then settles the final
		// paused state from the full rule.
		if (!myApp.isStopped()) {
			resume();
		}
		update();

		validateActive();
		updateStub();

		// If the GL thread is not ready yet, glStart() is deferred until the launch wait screen
		// has been shown once.
		if (myApp.getGlThread() != null) {
			glStart();
		} else {
			myApp.onAfterLaunchWaitScreenShown.addOnce(onAfterLaunchWaitScreenShown);
		}
	}

	public void update() {
		ThreadController.main().assertThread();
		Context activity = myApp.getContext();
		int toOrientation = activity.getResources().getConfiguration().orientation;
		boolean orientationChanged = myOrientation != toOrientation;
		if (orientationChanged) {
			myOrientation = toOrientation;
		}

		int width = myApp.getMainView().getWidth();
		// The adaptive size follows the current main view width on every call.
		myAdaptiveBannerSize = advertising.createAdSizeForWidth(activity, width);

		HostModelState data = HostApp.getInstance().getModel().getServerState();
		myAdsEnabled = data.hasAds() && !data.isAdsPaused() && !data.isAdsRemoved();
		updateContainerVisibility();
		updateAdContainerHeight();

		boolean requested = myAdsEnabled;
		// With offscreen destroy on, a dark screen or an open native window cancels the banner
		// even when ads are enabled.
		if (BannerController.DESTROY_BANNER_OFFSCREEN && (!myIsScreenOn || myApp.isNativeWindowOpen())) {
			requested = false;
		}
		if (TRACE) {
			Log2.log(Log2.INFO, "update(), requested=" + requested);
		}
		// A change of the wanted state creates or frees the banner. If a banner stays, it is
		// reloaded only after a rotation or a pending location change, and the pending flag is
		// cleared when used.
		if (myIsBannerRequested != requested) {
			if (requested) {
				requestBanner();
			} else {
				releaseBanner();
			}
		} else if (myIsBannerRequested) {
			boolean reload = orientationChanged;
			if (myReloadPending) {
				myReloadPending = false;
				reload = true;
			}
			if (reload) {
				reloadBanner();
			}
		}
	}
}
