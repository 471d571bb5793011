/*
 * Ties the main screen's fragment to its ads, weather loading and GL side. The constructor builds
 * the consent, native splash, exit and dialog controllers at once. start waits for the host model,
 * then starts the banner, interstitial, post-splash and app-open ads and the weather. The stopped
 * and native-window flags fire their signals only when they change, and they gate the app-open ad,
 * the exit dialog and the blocking check. dispose sets a flag that later callbacks check before
 * they act.
 */
package yo.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import yo.activity.ConsentController;
import yo.activity.MainFragment;
import java.util.function.Consumer;

import rs.lib.mp.task.TaskEvent;
import yo.app.view.ads.AppOpenAdOwner;
import yo.app.view.ads.AppOpenAdTask;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.app.view.ads.RewardedVideoWithFallbackController;
import yo.host.model.HostModelState;
import yo.app.view.ads.ExitAdController;
import yo.app.view.ads.InterstitialController;
import yo.app.view.ads.NativeInterstitialController;
import yo.app.view.ads.NativeSplashAdOwner;
import yo.app.view.ads.PostSplashInterstitialTask;
import yo.host.ActivityLifecycleTracker;
import yo.host.HostApp;
import yo.host.billing.PurchaseLauncher;

/**
 * The main screen's app object, made by {@link MainFragment} once its view exists: it knows the
 * screen's views and state, tells its controllers of start, stop, orientation and native windows,
 * and owns the screen's ad controllers.
 */
public class AppContext {
    /**
     * Fired only when the stopped flag really changes; repeated setStopped calls with the same
     * value fire nothing.
     */
    public final Signal<Event> onStart = new Signal<>();
    public final Signal<Event> onStop = new Signal<>();
    /**
     * Fired by setNativeWindowOpen only when the flag flips, so a second open without a close is
     * not reported again.
     */
    public final Signal<Event> onNativeWindowOpen = new Signal<>();
    public final Signal<Event> onNativeWindowClose = new Signal<>();
    public final Signal<Event> onOrientationChange = new Signal<>();
    public final Signal<Event> onAdLeftApplication = new Signal<>();
    public final Signal<Event> onAfterLaunchWaitScreenShown = new Signal<>();

    private final MainFragment mainFragment;
    /**
     * The host at construction time; loadWeather compares against it and does nothing once another
     * host is current.
     */
    private final HostApp host = HostApp.getInstance();
    private final ConsentController consentController;
    private final NativeSplashAdOwner nativeSplashAdOwner;
    private final NativeInterstitialController dialogs;
    private final ExitAdController exitAdController;
    private BannerController bannerController;
    private InterstitialController interstitialController;
    private AppOpenAdOwner appOpenAdOwner;
    private RewardedVideoOwner rewardedVideoOwner;
    private InterstitialOwner interstitialOwner;
    private ThreadController glThread;
    private final AppGlController glController = new AppGlController(this);
    private boolean isDisposed;
    private int mode;
    /**
     * Starts as true, so the first setStopped(false) counts as a start and fires onStart.
     */
    private boolean isStopped = true;
    private boolean isNativeWindowOpen;
    private boolean isStartupBlocked;
    private boolean isBlockingUiActive;

    public AppContext(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
        consentController = new ConsentController(this);
        // Saved consent is loaded at construction, before start can ask needsConsent.
        consentController.loadSavedConsentStatus();
        nativeSplashAdOwner = new NativeSplashAdOwner(this);
        dialogs = new NativeInterstitialController(mainFragment);
        exitAdController = new ExitAdController(mainFragment);
        // With no FragmentController yet, the GL controller is not attached here.
        if (mainFragment.getController() != null) {
            glController.attach(mainFragment.getController().getGlViewHolder().glView);
        }
    }

    /**
     * Starts the ad controllers, the bottom banner and the interstitial pacing, once the host's
     * model is loaded.
     */
    public void start() {
        // Both steps are deferred through requestLoad, and each checks isDisposed because the
        // screen may be gone by the time the model loads.
        HostApp.getInstance().requestLoad(this::startAds);
        HostApp.getInstance().requestLoad(this::startWeather);
    }

    /** The selected location's weather is asked for again when the selection or the home changes. */
    private final EventListener<Event> onLocationChange = e -> loadWeather();

    private void startWeather() {
        if (isDisposed) return;
        // This listener reloads the weather on every landscape model change, and dispose removes
        // it.
        HostApp.getInstance().getModel().getLandscapeModel().onChange.add(onLocationChange);
        loadWeather();
    }

    /** Downloads the selected location's weather where the cached one is missing or expired. */
    private void loadWeather() {
        // the location model outlives a host (under tests, one per Application)
        if (isDisposed || HostApp.getInstance() != host) return;
        yo.lib.mp.model.location.LocationModel model = HostApp.getInstance().getModel().getLandscapeModel();
        model.loadWeather(model.getSelectedId());
    }

    private void startAds() {
        if (isDisposed) return;
        // The consent form load is only started here; the controllers below are created in the
        // same call.
        if (consentController.needsConsent()) {
            consentController.loadConsentForm();
        }
        bannerController = new BannerController(this);
        bannerController.start();
        interstitialController = new InterstitialController(this);
        interstitialController.start();
        exitAdController.start();
        if (HostApp.getInstance().getRemoteConfig().shouldShowPostSplashInterstitial()) {
            startPostSplashInterstitial();
        }
        // The app-open ad is made only when the state has ads that were not removed; otherwise
        // appOpenAdOwner stays null and showAppOpenAd returns early.
        if (isAdsAllowed()) {
            appOpenAdOwner = new AppOpenAdOwner();
            appOpenAdOwner.load();
            watchAppOpenAdLoad();
        }
    }

    private boolean isAdsAllowed() {
        HostModelState state = HostApp.getInstance().getModel().getServerState();
        return state.hasAds() && !state.isAdsRemoved();
    }

    /** The app-open ad's load task is cleared when it ends, so the owner may load again. */
    private void watchAppOpenAdLoad() {
        // A null task means no load is pending, so there is nothing to watch.
        AppOpenAdTask task = appOpenAdOwner.getLoadTask();
        if (task == null) return;
        task.onFinishSignal.add((EventListener<TaskEvent>) e -> {
            // It clears only if the owner still holds this same task, so a newer load started in
            // the meantime is kept.
            if (appOpenAdOwner != null && appOpenAdOwner.getLoadTask() == task) appOpenAdOwner.setLoadTask(null);
        });
        // This covers a task that finished before the listener was added.
        if (task.isFinished()) appOpenAdOwner.setLoadTask(null);
    }

    /**
     * The main screen came back to the front: the app-open ad shows when it has loaded and no other
     * window is over the screen; closing it starts the next load.
     */
    private void showAppOpenAd() {
        // It returns while another window is over the screen or the ad has not loaded, so coming
        // back to the front then shows nothing.
        if (isDisposed || appOpenAdOwner == null || isNativeWindowOpen || !appOpenAdOwner.getAd().isLoaded()) return;
        // Marked open before showing, so onBackPressed and another showAppOpenAd stay off while
        // the ad is up.
        setNativeWindowOpen(true);
        appOpenAdOwner.showAd(getActivity(), () -> {
            // On close the owner's new load task is watched again, and only then is the window
            // flag cleared.
            watchAppOpenAdLoad();
            setNativeWindowOpen(false);
        });
    }

    public AppOpenAdOwner getAppOpenAdOwner() {
        return appOpenAdOwner;
    }

    /**
     * Shows a rewarded video, or the interstitial when no video loads in time; the callback gets
     * true when the user earned the reward (or no ad could be shown), false when cancelled.
     */
    public RewardedVideoWithFallbackController showRewardedVideo(Consumer<Boolean> callback) {
        // Both owners are made together on first use and kept for later videos; dispose releases
        // them.
        if (rewardedVideoOwner == null) {
            rewardedVideoOwner = new RewardedVideoOwner(this);
            interstitialOwner = new InterstitialOwner(this);
        }
        RewardedVideoWithFallbackController controller = new RewardedVideoWithFallbackController(getActivity(), rewardedVideoOwner, interstitialOwner);
        controller.onFinish.add((EventListener<Event>) e -> {
            // The window flag is cleared before the callback runs, so the callback sees the screen
            // free.
            setNativeWindowOpen(false);
            callback.accept(((RewardedVideoWithFallbackController.FinishEvent) e).success);
        });
        // Marked open before show, so window-open listeners run before the video appears.
        setNativeWindowOpen(true);
        controller.show();
        return controller;
    }

    /**
     * Loads the interstitial shown once after the splash, and shows it if it loaded in time.
     */
    private void startPostSplashInterstitial() {
        PostSplashInterstitialTask task = new PostSplashInterstitialTask(this);
        task.onFinishSignal.add((EventListener<Event>) e -> {
            // Nothing shows if the screen was disposed or no ad loaded in time, and the window
            // flag stays closed.
            if (isDisposed || !task.isAdLoaded()) return;
            setNativeWindowOpen(true);
            task.showAd(() -> setNativeWindowOpen(false));
        });
        task.start();
    }

    /**
     * The back key on the main screen: opens the exit dialog when its ad is ready.
     *
     * @return true when the exit dialog took the key
     */
    public boolean onBackPressed() {
        // Returning false lets the default back handling run when the exit ad has not loaded or
        // another window is open.
        if (isDisposed || !nativeSplashAdOwner.isLoaded() || isNativeWindowOpen) return false;
        exitAdController.openDialog();
        return true;
    }

    public ExitAdController getExitAdController() {
        return exitAdController;
    }

    public void dispose() {
        // Set first, so pending callbacks such as startAds and loadWeather do nothing after
        // dispose.
        isDisposed = true;
        if (appOpenAdOwner != null) {
            appOpenAdOwner.dispose();
            appOpenAdOwner = null;
        }
        // interstitialOwner is created together with rewardedVideoOwner, so it is non-null here
        // too.
        if (rewardedVideoOwner != null) {
            rewardedVideoOwner.dispose();
            interstitialOwner.dispose();
        }
        if (interstitialController != null) interstitialController.dispose();
        if (bannerController != null) bannerController.dispose();
        dialogs.dispose();
        exitAdController.dispose();
        nativeSplashAdOwner.dispose();
        consentController.dispose();
        glController.dispose();
        // The listener is removed only when the model is loaded, because startWeather adds it only
        // after the load.
        if (HostApp.getInstance().isModelLoaded()) {
            HostApp.getInstance().getModel().getLandscapeModel().onChange.remove(onLocationChange);
        }
    }

    public void setStopped(boolean value) {
        if (isStopped == value) return;
        isStopped = value;
        // A stop fires onStop; a start fires onStart, then tries the app-open ad and refreshes the
        // weather.
        if (value) {
            onStop.dispatch(null);
        } else {
            onStart.dispatch(null);
            showAppOpenAd();
            // Guarded by isModelLoaded because a start can come before the host model finishes
            // loading.
            if (HostApp.getInstance().isModelLoaded()) loadWeather();
        }
    }

    /**
     * A window over the main screen (an ad dialog, an offer) opened or closed.
     */
    public void setNativeWindowOpen(boolean value) {
        if (isNativeWindowOpen == value) return;
        isNativeWindowOpen = value;
        if (value) {
            onNativeWindowOpen.dispatch(null);
        } else {
            onNativeWindowClose.dispatch(null);
        }
    }

    public MainFragment getMainFragment() {
        return mainFragment;
    }

    public MainFragment getFragment() {
        return mainFragment;
    }

    public Activity getActivity() {
        return mainFragment.getActivity();
    }

    public Context getContext() {
        return mainFragment.requireContext();
    }

    public Context getAndroidContext() {
        return getContext();
    }

    public View getMainView() {
        return mainFragment.getView();
    }

    public ViewGroup getBannerContainer() {
        // This needs the fragment's view to exist, and the lookup runs again on each call.
        return getMainView().findViewById(R.id.ads_banner);
    }

    public TextView getRemoveAdsTextView() {
        return getBannerContainer().findViewById(R.id.ads_remove_text);
    }

    public ConsentController getConsentController() {
        return consentController;
    }

    public NativeSplashAdOwner getNativeSplashAdOwner() {
        return nativeSplashAdOwner;
    }

    public NativeSplashAdOwner getNativeSplashAd() {
        return nativeSplashAdOwner;
    }

    public NativeInterstitialController getDialogs() {
        return dialogs;
    }

    public BannerController getBannerController() {
        return bannerController;
    }

    public InterstitialController getInterstitialController() {
        return interstitialController;
    }

    /**
     * The GL thread, or null before the landscape view has made it.
     */
    public ThreadController getGlThread() {
        // Gives the same value as getGlThreadController: a stored thread first, else the surface's
        // own thread.
        return getGlThreadController();
    }

    public void setGlThread(ThreadController glThread) {
        this.glThread = glThread;
    }

    public AppGlController getGlController() {
        return glController;
    }

    /** The GL side: its stage and the landscape on it. */
    public AppGlController getEngine() {
        return glController;
    }

    /**
     * The app's mode: 0 for the app itself; other values for its other faces, which open no
     * purchase screen.
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Opens the purchase screen on the page of the given offer (0 removes the ads).
     */
    public void showRemoveAds(int pageIndex) {
        // Index 0 is the no-ads offer; the index is passed straight to PurchaseLauncher.
        PurchaseLauncher.launch(getContext(), pageIndex);
    }

    /**
     * Opens the purchase screen's tab of a paid feature: 0 no ads, 1 all landscapes, 2 the
     * forecast in the notification area.
     */
    public void openTab(int tab) {
        PurchaseLauncher.launch(getContext(), tab);
    }

    public boolean isStopped() {
        return isStopped;
    }

    public boolean isInBackground() {
        return HostApp.getInstance().getLifecycleTracker().state == ActivityLifecycleTracker.STATE_BACKGROUND;
    }

    public boolean isNativeWindowOpen() {
        return isNativeWindowOpen;
    }

    public boolean isStartupBlocked() {
        return isStartupBlocked;
    }

    public void setStartupBlocked(boolean value) {
        isStartupBlocked = value;
    }

    /** A window open over the main screen (an ad, an offer) blocks it too, so the interstitial waits for its close. */
    public boolean isBlockingUiActive() {
        return isBlockingUiActive || isNativeWindowOpen;
    }

    public void setBlockingUiActive(boolean value) {
        isBlockingUiActive = value;
    }

    private yo.lib.gl.stage.AppGlSurfaceView glView() {
        yo.activity.FragmentController controller = mainFragment.getController();
        // Null until the fragment has its FragmentController.
        return controller != null ? controller.getGlViewHolder().glView : null;
    }

    /** The landscape's context on the GL side; null until the GL surface made the landscape. */
    public app.weather.thunder.LandscapeContext getLandscapeContext() {
        yo.lib.gl.stage.AppGlSurfaceView view = glView();
        yo.lib.gl.stage.LandscapeHost host = view != null ? view.getLandscapeHost() : null;
        // Any step can be null: no view, no landscape host, or no context yet.
        return host != null ? host.getContext() : null;
    }

    /** The GL thread of the main screen's view; null until its surface is created. */
    public ThreadController getGlThreadController() {
        // A thread set through setGlThread takes priority over the view's own; the view's thread
        // counts only once isSurfaceCreated is true.
        if (glThread != null) return glThread;
        yo.lib.gl.stage.AppGlSurfaceView view = glView();
        return view != null && view.isSurfaceCreated ? view.getThreadController() : null;
    }

    /** Whether the GL surface is up and holds the landscape, so work may be posted to it. */
    public boolean isGlThreadReady() {
        yo.lib.gl.stage.AppGlSurfaceView view = glView();
        // This needs both a created surface and a landscape context; a surface alone is not
        // enough.
        return view != null && view.isSurfaceCreated && getLandscapeContext() != null;
    }
}
