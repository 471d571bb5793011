/*
 * Runs a flow that shows a rewarded video if one is ready, otherwise an interstitial, otherwise
 * nothing, and reports the outcome on onFinish as a FinishEvent. show() registers listeners on
 * both owners and reaches showAd() through the nested UI controller. If the video is ready,
 * showAd() shows it at once; if not, it starts a one-second repeat timer, requests loads, and the
 * UI controller shows a countdown dialog. The wait ends after LOAD_WAIT_TIME, or earlier when the
 * video loads or fails while an interstitial is ready. onShowAdvertising() then makes the choice.
 * Success is the video's reward flag, true after an interstitial closes or when nothing can be
 * shown, and false when the user cancels the dialog.
 */
package yo.app.view.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import rs.lib.mp.Log2;
import app.util.Strings;
import rs.lib.mp.event.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.time.RepeatTimer;

import yo.app.R;

public class RewardedVideoWithFallbackController {
	public static final String LOG_TAG = "RewardedAdsController";
	/**
	 * 1000 ms ticks against a 5000 ms limit give a countdown of five steps.
	 */
	public static final long LOAD_WAIT_TICK_INTERVAL = TimeUnit.SECONDS.toMillis(1);
	public static final long LOAD_WAIT_TIME = TimeUnit.SECONDS.toMillis(5);
	/***
	 * Callback event
	 */
	private final EventListener<Event> onInterstitialClosed = (e) -> {finish(true);};
	/***
	 * Callback event
	 */
	private final EventListener<Event> onVideoAdRewarded = e -> log("onVideoAdRewarded");
	/***
	 * Callback event
	 */
	private final EventListener<Event> onVideoAdClosed = (e) -> {
		// Closing the video ends the flow with its reward state; onVideoAdRewarded only logs.
		log("onVideoAdClosed");
		handleVideoAdClosed();
	};
	/***
	 * Callback event
	 */
	private final EventListener<Event> onVideoAdLoaded = (e) -> {
		log("onVideoAdLoaded");
		onVideoLoadFinished(true);
	};
	/***
	 * Callback event
	 */
	private final EventListener<Event> onVideoAdLoadError = (e) -> {
		log("onVideoAdLoadError");
		onVideoLoadFinished(false);
	};

	private final RewardedAdUiController myUiController;
	private RewardedVideoOwner myRewardedVideoOwner;
	private InterstitialOwner myInterstitialOwner;
	/**
	 * Milliseconds accumulated one tick at a time, reset by startTimer and stopTimer.
	 */
	private int myWaitedTime;
	private RepeatTimer myWaitTimer;
	private boolean myIsShowing;

	public Signal onFinish = new Signal();
	private Signal onAdLoadWaitStarted = new Signal();
	private Signal onAdLoadFinished = new Signal();
	private Signal onAdLoadWaitTick = new Signal();
	private Signal onAdLoadWaitFinished = new Signal();

	/**
	 * Ignores video state and requests no loads, so the full timed wait always runs.
	 */
	private boolean myIsTestingTimer = false;
	private boolean myIsTestingVideoAdLoadFailed = false;
	/**
	 * Ticks never end the wait; only an early-finish load callback can.
	 */
	private boolean myIsInfiniteTimer = false;

	private EventListener<Event> onWaitTimerTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Tracing: ticks 1 to 4 reach 1000 to 4000 ms and update the dialog; tick 5 reaches
			// 5000 >= 5000 and ends the wait.
			myWaitedTime += RewardedVideoWithFallbackController.LOAD_WAIT_TICK_INTERVAL;
			RewardedVideoWithFallbackController.this.log("onWaitTimerTick: %d of %d", myWaitedTime, RewardedVideoWithFallbackController.LOAD_WAIT_TIME);
			if (!myIsInfiniteTimer && myWaitedTime >= RewardedVideoWithFallbackController.LOAD_WAIT_TIME) {
				onWaitFinish();
			}
			else {
				doOnWaitTimerTick();
			}
		}
	};

	public RewardedVideoWithFallbackController(Activity activity, RewardedVideoOwner ado, InterstitialOwner interstitialOwner) {
		myRewardedVideoOwner = ado;
		myInterstitialOwner = interstitialOwner;

		myUiController = new RewardedAdUiController(activity, this);
	}

	private void doOnWaitTimerTick() {
		onAdLoadWaitTick.dispatch(null);
	}

	private void finish (boolean result) {
		unRegisterListeners();
		onFinish.dispatch(new FinishEvent(result));
	}

	private void handleVideoAdClosed() {
		unRegisterListeners();
		boolean isRewarded = myRewardedVideoOwner.isRewarded();
		this.finish(isRewarded);
	}

	private void onVideoLoadFinished(boolean loaded) {
		// Early finish applies only while a show is pending and the timer is running. A failed
		// video ends the wait only if the interstitial is already loaded; otherwise the timer
		// keeps running.
		if (myIsTestingTimer || myIsTestingVideoAdLoadFailed) return;
		if (!myIsShowing) return;
		if (myWaitTimer == null) return;
		if (!loaded && !myInterstitialOwner.isLoaded()) return;
		this.onWaitFinish();
	}

	private void log (String message, Object... args) {
		Log2.log(LOG_TAG, message, args);
	}

	private void onShowAdvertising() {
		// Clearing the flag re-allows showAd() and makes later load callbacks return early in
		// onVideoLoadFinished.
		myIsShowing = false;
		boolean isVideoLoaded = false;
		if (!myIsTestingVideoAdLoadFailed && myRewardedVideoOwner.isLoaded()) {
			isVideoLoaded = true;
		}
		log("onShowAdvertising: videoLoaded=%b", isVideoLoaded);
		if (isVideoLoaded) {
			myRewardedVideoOwner.showAd();
			return;
		}

		if (myInterstitialOwner.isLoaded()) {
			myInterstitialOwner.show();
			return;
		}

		// Having nothing to show still counts as success.
		this.finish(true);
	}

	private void onWaitFinish() {
		log("onWaitFinish");
		// stopTimer nulls the timer, so a late load callback cannot trigger a second
		// onShowAdvertising.
		this.stopTimer();
		onAdLoadWaitFinished.dispatch(null);
		this.onShowAdvertising();
	}

	private void registerListeners() {
		myRewardedVideoOwner.onRewarded.add(this.onVideoAdRewarded);
		myRewardedVideoOwner.onAdClosed.add(this.onVideoAdClosed);
		myRewardedVideoOwner.onAdLoaded.add(this.onVideoAdLoaded);
		myRewardedVideoOwner.onAdLoadError.add(this.onVideoAdLoadError);

		myInterstitialOwner.onClosed.add(this.onInterstitialClosed);
	}

	private void requestAdLoadAndWait() {
		log("requestAdLoadAndWait");
		onAdLoadWaitStarted.dispatch(null);

		this.startTimer();
		// The timer starts even in testing modes. If the video is already loading, the
		// interstitial load is skipped as well.
		if (myIsTestingTimer ||myIsTestingVideoAdLoadFailed || myRewardedVideoOwner.isLoading()) return;

		myRewardedVideoOwner.load();
		if (myInterstitialOwner.isLoading() || myInterstitialOwner.isLoaded()) return;

		myInterstitialOwner.load();
	}

	private void showAd() {
		// A repeated call while a show is pending returns without effect.
		Strings.failIfFalse(!myIsShowing, "Already showing");
		if (myIsShowing) return;
		myIsShowing = true;

		boolean isVideoLoaded = myIsTestingTimer || myIsTestingVideoAdLoadFailed ? false : myRewardedVideoOwner.isLoaded();
		boolean isVideoAdLoading = myRewardedVideoOwner.isLoading();
		log("showAd: videoLoaded=%b, isLoading=%b", isVideoLoaded, isVideoAdLoading);

		if (isVideoLoaded) this.onShowAdvertising();
		else {
			// A running timer means a wait is already under way, and its finish will show the ad.
			if (myWaitTimer != null) {
				log("showAd: already waiting ...");
				return;
			}
			this.requestAdLoadAndWait();
		}
	}

	private void startTimer() {
		log("startTimer");

		// Only one timer may exist at a time, so stopTimer must have run since the last start.
		Strings.failIfFalse(myWaitTimer == null, "myWaitTimer NOT null");

		myWaitedTime = 0;
		myWaitTimer = new RepeatTimer(LOAD_WAIT_TICK_INTERVAL);
		myWaitTimer.onTick.add(this.onWaitTimerTick);
		myWaitTimer.start();
	}

	private void stopTimer() {
		log("stopTimer");
		if (myWaitTimer == null) return;

		// The listener is detached before stopping so no tick arrives after the wait has ended.
		myWaitTimer.onTick.remove(this.onWaitTimerTick);
		myWaitTimer.stop();
		myWaitedTime = 0;
		myWaitTimer = null;
	}

	private void unRegisterListeners() {
		myRewardedVideoOwner.onAdLoadError.remove(this.onVideoAdLoadError);
		myRewardedVideoOwner.onRewarded.remove(this.onVideoAdRewarded);
		myRewardedVideoOwner.onAdClosed.remove(this.onVideoAdClosed);
		myRewardedVideoOwner.onAdLoaded.remove(this.onVideoAdLoaded);

		myInterstitialOwner.onClosed.remove(this.onInterstitialClosed);
	}

	public void cancel () {
		// Listeners stay registered here; the dialog's cancel path calls finish(false) first,
		// which removes them.
		stopTimer();
		myIsShowing = false;
	}

	public void dispose () {
		stopTimer();
		unRegisterListeners();

		onFinish.clear();
		onAdLoadWaitStarted.clear();
		onAdLoadFinished.clear();
		onAdLoadWaitFinished.clear();

		myRewardedVideoOwner = null;
		myInterstitialOwner = null;
	}

	public int getWaitedSeconds() {
		// For example, 3000 ms returns 3; partial seconds are truncated.
		return (int) TimeUnit.MILLISECONDS.toSeconds(myWaitedTime);
	}


	public void onActivityPause () {
		myRewardedVideoOwner.pause();
	}

	public void onActivityResume () {
		myRewardedVideoOwner.resume();
	}

	public void show () {
		// Listeners must be in place first because a loaded video can be shown synchronously
		// inside showAd().
		registerListeners();
		myUiController.show();
	}

	public static class FinishEvent extends Event {
		public boolean success;

		public FinishEvent (boolean success) {
			super(Event.Companion.defaultType());
			this.success = success;
		}
	}

	public static class Finish extends Event {
		public boolean success;

		public Finish(boolean success) {
			super(Event.Companion.defaultType());
			this.success = success;
		}
	}

	/**
	 * Subscribes to the wait signals at construction: the dialog is built when waiting starts, its
	 * text is updated on each tick, and it is dismissed when waiting ends.
	 */
	static class RewardedAdUiController {
		private final Activity myActivity;
		private final RewardedVideoWithFallbackController myAdsController;
		private AlertDialog myProgressDialog;
		private TextView myProgressText;


		public RewardedAdUiController(Activity activity, RewardedVideoWithFallbackController ac) {
			myActivity = activity;
			myAdsController = ac;

			myAdsController.onAdLoadWaitStarted.add((EventListener<Event>) (e) -> this.onAdLoadStarted());
			// Shows the remaining seconds, for example 5 - 2 = 3 after two ticks, displayed as "3
			// ...".
			myAdsController.onAdLoadWaitTick.add((EventListener<Event>) (e) -> myProgressText.setText(TimeUnit.MILLISECONDS.toSeconds(RewardedVideoWithFallbackController.LOAD_WAIT_TIME) - myAdsController.getWaitedSeconds() + " ..."));
			myAdsController.onAdLoadWaitFinished.add((e) -> {
				Strings.failIfFalse(myProgressDialog != null, "Dialog null");
				if (myProgressDialog == null) return;

				myProgressDialog.dismiss();
				// The reference is cleared so the next wait builds a fresh dialog.
				myProgressDialog = null;
			});



		}

		private void onAdLoadStarted() {
			AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
			LayoutInflater inflater = (LayoutInflater)myActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.progress_dialog_layout, null, false);
			myProgressText = v.findViewById(R.id.progress_text);
			//noinspection TextViewSetTextCalled
			myProgressText.setText(Localization.format(TimeUnit.MILLISECONDS.toSeconds(RewardedVideoWithFallbackController.LOAD_WAIT_TIME) + " ..."));
			builder.setView(v);
			// Cancelling the dialog reports failure first and then stops the timer, so no
			// advertising is shown afterwards.
			builder.setOnCancelListener((d) -> {
				myAdsController.finish(false);
				myAdsController.cancel();
			});

			myProgressDialog = builder.create();
			// A transparent window background leaves only the inflated layout visible.
			myProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			myProgressDialog.show();
		}

		public void show() {
			myAdsController.showAd();
		}
	}
}
