/*
 * Shows a native ad in a cancellable dialog when the user leaves, then finishes the activity.
 * start() checks ad entitlement, device class, preferences, launch count and store before arming a
 * preload timer, whose tick goes to an ExitAdPreloadListener. doBuildDialog() wires the image and
 * exit buttons to finish(), which clears the ad placeholder, dismisses the dialog and finishes the
 * activity.
 */
package yo.app.view.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import rs.lib.mp.time.RepeatTimer;
import rs.lib.mp.locale.Localization;

import yo.activity.MainFragment;
import yo.app.R;
import yo.host.billing.PurchaseLauncher;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.model.AppStore;
import yo.host.model.HostModelState;
import yo.host.model.PlatformInfo;
import lib.android.DeviceInfo;
import yo.host.model.options.PreferenceStore;
import yo.host.HostApp;

public final class ExitAdController extends NativeSplashAdController {
    /**
     * dispose() stops this timer if it is still running.
     */
    private RepeatTimer preloadTimer = new RepeatTimer(2000L, 1);

    public ExitAdController(MainFragment fragment) {
        super(fragment, R.layout.exit_ad_dialog_layout, R.id.frame_placeholder);
        setDialogCancellable(true);
    }

    private final void finish() {
        Activity activity = getFragment().getActivity();
        // Marks the controller as finishing before the ad views and dialog are torn down. Each
        // step tolerates a missing dialog or a detached activity.
        setFinishing(true);
        AlertDialog dialog = getDialog();
        FrameLayout placeholder = dialog == null ? null : (FrameLayout) dialog.findViewById(R.id.frame_placeholder);
        if (placeholder != null) {
            placeholder.removeAllViews();
        }
        AlertDialog dialog1 = getDialog();
        if (dialog1 != null) {
            dialog1.dismiss();
        }
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        if (this.preloadTimer.isRunning()) {
            this.preloadTimer.stop();
        }
    }

    @Override
    protected void doBackPressed() {
        // A back press exits only when isBackClosing() allows it; otherwise it is ignored here.
        if (isBackClosing()) {
            finish();
        }
    }

    @Override
    protected AlertDialog.Builder doBuildDialog(View dialogView) {
        RemoteConfigController remoteConfigController = HostApp.getInstance().getRemoteConfig();
        boolean neverShowCheckbox = remoteConfigController.getBoolean("exit_ad_show_again_checkbox");
        long showCheckboxLaunchCountLean = remoteConfigController.getLong("exit_ad_hide_checkbox_launch_count");
        // The remove-ads button is hidden by the remote flag, or while the launch count is below
        // the remote threshold. For example, a threshold of 5 and a count of 3 hides it.
        if (PreferenceStore.getLaunchCount() < showCheckboxLaunchCountLean) {
            neverShowCheckbox = true;
        }
        Activity activity = getFragment().getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        ((ImageView) dialogView.findViewById(R.id.image_stub)).setOnClickListener((view) -> finish());

        Button removeAds = (Button) dialogView.findViewById(R.id.remove_ads);
        removeAds.setText(Localization.get("Remove ads"));
        removeAds.setVisibility(!neverShowCheckbox ? View.VISIBLE : View.GONE);
        if (!neverShowCheckbox) {
            removeAds.setOnClickListener((view) -> {
                // Opens the purchase screen and closes the dialog without finishing the activity.
                PurchaseLauncher.open(activity, 0);
                AlertDialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }
            });
        }

        Button tapToExit = (Button) dialogView.findViewById(R.id.tap_again_to_exit);
        tapToExit.setText(Localization.get("Tap again to exit"));
        tapToExit.setOnClickListener((view) -> {
            finish();
        });

        return builder;
    }

    public final void start() {
        HostModelState state = HostApp.getInstance().getModel().getServerState();
        long launchCount = HostApp.getInstance().getRemoteConfig().getLong("exit_ad_minimal_launch_count");

        // Every condition must hold. For example, a minimal launch count of 3 with a current count
        // of 2 means the timer is never started, so no preload happens.
        boolean load = state.hasAds() && !state.isAdsRemoved() && !DeviceInfo.isLowEndDevice() && PreferenceStore.isExitAdAllowed() && PreferenceStore.getLaunchCount() >= launchCount && PlatformInfo.appStore != AppStore.HUAWEI;

        NativeSplashAdOwner adOwner = getApp().getNativeSplashAdOwner();
        if (load) {
            this.preloadTimer.onTick.subscribe(new ExitAdPreloadListener(adOwner, this));
            this.preloadTimer.start();
        }
    }
}
