/*
 * Shows a native ad in a dialog built from the native interstitial layout, passing the layout and
 * the frame placeholder id to the parent controller. The dialog cannot be cancelled and Back does
 * not close it. It closes only through the ad image, the Skip button, or the Remove ads button,
 * which first opens the purchase flow.
 */
package yo.app.view.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import rs.lib.mp.locale.Localization;

import yo.activity.MainFragment;
import yo.app.R;
import yo.host.billing.PurchaseLauncher;

public final class NativeInterstitialController extends NativeSplashAdController {
    public NativeInterstitialController(MainFragment fragment) {
        super(fragment, R.layout.native_interstitial_dialog_layout, R.id.frame_placeholder);
        // With both of these off, the three click handlers below are the only ways to dismiss the
        // dialog.
        setDialogCancellable(false);
        setBackClosing(false);
    }

    @Override
    protected AlertDialog.Builder doBuildDialog(View dialogView) {
        Activity activity = getFragment().getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.image_stub);
        imageView.setOnClickListener((view) -> {
            close();
        });

        Button removeAdsButton = (Button) dialogView.findViewById(R.id.remove_ads);
        removeAdsButton.setText(Localization.translate("Remove ads"));
        removeAdsButton.setOnClickListener((view) -> {
            // The purchase flow starts from the hosting activity before the dialog is dismissed.
            PurchaseLauncher.launch(activity, 0);
            close();
        });

        Button skipButton = dialogView.findViewById(R.id.close_ad);
        skipButton.setText(Localization.translate("Skip"));
        skipButton.setOnClickListener((view) -> {
            close();
        });

        return builder;
    }

    private void close() {
        // The dialog may not exist yet, or may already be gone, in which case there is nothing to
        // dismiss.
        AlertDialog dialog = getDialog();
        if (dialog == null) return;
        dialog.dismiss();
    }
}
