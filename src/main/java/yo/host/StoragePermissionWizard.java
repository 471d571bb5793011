/*
 * Guides the user to grant storage access and reports OK or CANCELLED on resultEvent. start
 * records the mode and, outside testing, finishes with OK at once when access already exists;
 * otherwise it shows an explanatory dialog whose message depends on the mode. "Next" starts an
 * activity for result through ActivityResultController with a one-shot listener. A returned URI is
 * handed to the landscape manager and the wizard ends with OK, while an empty or failed result
 * shows the dialog again. Cancelling the dialog ends with CANCELLED. showAgain follows the "Remind
 * Me Later" checkbox and is cleared when access is granted.
 */
package yo.host;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import rs.lib.mp.Log2;
import rs.lib.mp.event.Signal;
import app.platform.IntentUtils;

import kotlin.NoWhenBranchMatchedException;

import rs.lib.mp.Config;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localization;

import yo.app.ActivityResultController;
import yo.app.R;
import yo.host.ui.landscape.LandscapeItemManager;
import rs.lib.mp.thread.ThreadController;

public final class StoragePermissionWizard {
    /**
     * The most recently shown dialog, which cancel closes.
     */
    private AlertDialog dialog;
    public final Signal<StoragePermissionResult> resultEvent = new Signal<>();
    /**
     * Set by start; buildMessage switches on it, so start must run before any dialog is shown.
     */
    private StoragePermissionMode mode;
    private boolean showAgain = true;
    /**
     * Held weakly so the wizard does not keep the fragment alive; showDialog returns quietly when
     * it is gone.
     */
    private final WeakReference<Fragment> fragmentRef;
    private final EventListener<ActivityResultController.Result> resultListener;
    private final ActivityResultController resultController;

    public StoragePermissionWizard(Fragment fragment, ActivityResultController resultController) {
        this.resultController = resultController;
        this.fragmentRef = new WeakReference<>(fragment);
        this.resultListener = new EventListener<ActivityResultController.Result>() {
            @Override
            public void onEvent(ActivityResultController.Result result) {
                // A cancelled or empty result shows the explanation again, so the flow continues
                // until access is granted or the dialog is cancelled.
                if (result == null || !result.ok || result.intent == null || result.intent.getData() == null) {
                    showDialogFromListener(StoragePermissionWizard.this);
                    return;
                }
                Intent intent = result.intent;
                LandscapeItemManager fileLandscapeManager = HostApp.getInstance().getModel().getLandscapeManager();
                Uri uri = intent.getData();
                if (uri == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                // Passes the returned URI to the landscape manager before reporting OK.
                fileLandscapeManager.onStorageAccessGranted(uri);
                setShowAgain(StoragePermissionWizard.this, false);
                notifyResult(StoragePermissionWizard.this, StoragePermissionResult.OK);
            }
        };
    }

    public enum StoragePermissionMode {
        SAVE_LANDSCAPE(1),
        MIGRATION(2),
        RESTORATION(3);

        private final int code;

        StoragePermissionMode(int code) {
            this.code = code;
        }
    }

    public enum StoragePermissionResult {
        OK(1),
        CANCELLED(2);

        private final int code;

        StoragePermissionResult(int code) {
            this.code = code;
        }
    }

    /**
     * These static helpers let the listener and the dialog lambdas reach private state and
     * methods.
     */
    public static final void setShowAgain(StoragePermissionWizard wizard, boolean showAgain) {
        wizard.showAgain = showAgain;
    }

    public static final void notifyResult(StoragePermissionWizard storagePermissionWizard, StoragePermissionResult result) {
        storagePermissionWizard.finish(result);
    }

    public static final void showDialogFromListener(StoragePermissionWizard storagePermissionWizard) {
        storagePermissionWizard.showDialog();
    }

    public final boolean getShowAgain() {
        return this.showAgain;
    }

    /**
     * Main-thread only. In Config.testing the dialog is always shown, even when access already
     * exists.
     */
    public final void start(StoragePermissionMode mode) {
        ThreadController.assertMainThread();
        this.mode = mode;
        Log2.log("StoragePermissionWizard", "start: mode=" + mode);
        LandscapeItemManager fileLandscapeManager = HostApp.getInstance().getModel().getLandscapeManager();
        if (!Config.testing && fileLandscapeManager.hasStorageAccess()) {
            Log2.log("StoragePermissionWizard", "start: permissions already available");
            this.showAgain = false;
            finish(StoragePermissionResult.OK);
        } else {
            showDialog();
        }
    }

    /**
     * If the fragment or its activity is gone, this only logs; no dialog is shown and no result is
     * dispatched.
     */
    private final void showDialog() {
        String title = Localization.translate("Storage");
        Fragment fragment = this.fragmentRef.get();
        FragmentActivity activity = fragment == null ? null : fragment.getActivity();
        if (activity == null) Log2.log("StoragePermissionWizard", "Activity null");
        if (activity == null) {
            return;
        }
        StoragePermissionMode mode = this.mode;
        StringBuilder message = buildMessage(mode);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_baseline_save_alt_grey_24px);
        View layoutChild = View.inflate(activity, R.layout.alert_check_box, null);
        builder.setView(layoutChild);
        CheckBox checkBox = layoutChild.findViewById(R.id.alert_checkbox);
        // The "Remind Me Later" checkbox is shown only for migration.
        checkBox.setVisibility(this.mode == StoragePermissionMode.MIGRATION ? View.VISIBLE : View.GONE);
        // When showAgain is already false, the checkbox keeps its inflated state, with no text or
        // listener attached.
        if (this.showAgain) {
            checkBox.setChecked(true);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onShowAgainChanged(this, checkBox, buttonView, isChecked));
            checkBox.setText(Localization.translate("Remind Me Later"));
        }
        // Back or an outside tap triggers onCancelled, which ends the wizard with CANCELLED.
        builder.setCancelable(true);
        builder.setPositiveButton(Localization.translate("Next"), (dialogInterface, which) -> StoragePermissionWizard.onNextClicked(this, dialogInterface, which));
        builder.setOnCancelListener(dialogInterface -> StoragePermissionWizard.onCancelled(this, dialogInterface));
        AlertDialog create = builder.create();
        this.dialog = create;
        create.show();
    }

    private static final void onShowAgainChanged(StoragePermissionWizard wizard, CheckBox checkbox, CompoundButton buttonView, boolean isChecked) {
        // Reads the checkbox itself; it holds the same value as isChecked.
        wizard.showAgain = checkbox.isChecked();
    }

    /**
     * Builds the message from translated sentences, one set per mode, joined by spaces; any other
     * value throws.
     */
    private final StringBuilder buildMessage(StoragePermissionMode mode) {
        StringBuilder stringBuilder = new StringBuilder();
        switch (mode) {
            case SAVE_LANDSCAPE:
                stringBuilder.append(Localization.translate("YoWindow needs an access to the Storage to save the landscape."));
                stringBuilder.append(" ");
                stringBuilder.append(Localization.translate("Please grant a permission to access the Storage at the next step."));
                break;
            case MIGRATION:
                stringBuilder.append(Localization.translate("The landscapes, that you have made, could be lost."));
                stringBuilder.append(" ");
                stringBuilder.append(Localization.translate("YoWindow needs an access to the Storage to preserve the landscapes."));
                stringBuilder.append(" ");
                stringBuilder.append(Localization.translate("Please grant a permission to access the Storage at the next step."));
                break;
            case RESTORATION:
                stringBuilder.append(Localization.translate("YoWindow needs an access to the Storage to restore the landscapes."));
                stringBuilder.append(" ");
                stringBuilder.append(Localization.translate("Please grant a permission to access the Storage at the next step."));
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return stringBuilder;
    }

    private static final void onNextClicked(StoragePermissionWizard wizard, DialogInterface dialog, int which) {
        wizard.launchPermissionRequest();
    }

    private static final void onCancelled(StoragePermissionWizard wizard, DialogInterface dialog) {
        wizard.cancel();
    }

    /**
     * Closes the current dialog and dispatches CANCELLED; it is also reached from the dialog's
     * cancel listener.
     */
    public final void cancel() {
        Log2.log("StoragePermissionWizard", "cancel");
        Dialog dialog = this.dialog;
        dialog.cancel();
        finish(StoragePermissionResult.CANCELLED);
    }

    /**
     * addOnce removes the listener after the first result, so each "Next" click registers it
     * afresh. The fragment comes from the weak reference and may be null here.
     */
    private final void launchPermissionRequest() {
        EventListener<ActivityResultController.Result> listener = this.resultListener;
        this.resultController.onResult.addOnce(listener);
        Intent intent = IntentUtils.createOpenDocumentTreeIntent2();
        Fragment fragment = this.fragmentRef.get();
        this.resultController.startActivityForResult(fragment, intent);
    }

    /**
     * Only logs and dispatches the result; the dialog is not dismissed here.
     */
    private final void finish(StoragePermissionResult resultCode) {
        Log2.logf("StoragePermissionWizard", "finish: showAgain=%b, result=%s", this.showAgain, resultCode);
        this.resultEvent.dispatch(resultCode);
    }
}
