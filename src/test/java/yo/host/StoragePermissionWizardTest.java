/*
 * Tests the wizard that asks the user for a storage folder. It shows an explanation dialog; its
 * positive button opens the system document-tree picker, and each final outcome is reported once
 * through resultEvent as a StoragePermissionResult. The picker's answer comes back through the
 * ActivityResultController, which the test calls itself with REQUEST_CODE. The main looper is
 * idled after each click because the dialog's actions are posted to it.
 */
package yo.host;

import yo.host.ui.landscape.LandscapeItemManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import yo.activity.MainActivity;
import yo.app.ActivityResultController;
import yo.app.R;
import yo.host.model.options.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionWizardTest {

    @Test
    public void aRefusalShowsTheExplanationAgainAndAGrantStoresTheFolder() {
        // A fully set-up MainActivity supplies the fragment the wizard shows its dialogs from and
        // starts the picker from.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ActivityResultController results = new ActivityResultController();
        StoragePermissionWizard wizard = new StoragePermissionWizard(fragment, results);
        List<StoragePermissionWizard.StoragePermissionResult> outcomes = new ArrayList<>();
        // The cast picks the listener type for the method reference, so every reported outcome
        // lands in the list.
        wizard.resultEvent.add((rs.lib.mp.event.EventListener<StoragePermissionWizard.StoragePermissionResult>) outcomes::add);

        wizard.start(StoragePermissionWizard.StoragePermissionMode.MIGRATION);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox remind = first.findViewById(R.id.alert_checkbox);
        // In MIGRATION mode the "remind" checkbox is shown; SAVE_LANDSCAPE hides it, as the second
        // test checks.
        assertEquals(View.VISIBLE, remind.getVisibility());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The picker is launched from posted work, so the looper must run before the started
        // intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // The user backs out of the picker: the explanation comes again, no outcome yet.
        results.onActivityResult(ActivityResultController.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // A refusal builds a new dialog rather than showing the first one again, and reports
        // nothing yet.
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(outcomes.isEmpty());

        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ALandscapes");
        // A granted tree reports OK once, stores the Uri string under STORAGE_URI, and turns
        // showAgain off.
        results.onActivityResult(ActivityResultController.REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(List.of(StoragePermissionWizard.StoragePermissionResult.OK), outcomes);
        assertEquals(tree.toString(), PreferenceStore.getString(LandscapeItemManager.STORAGE_URI));
        assertEquals(false, wizard.getShowAgain());
    }

    @Test
    public void cancellingTheExplanationReportsCancelled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        StoragePermissionWizard wizard = new StoragePermissionWizard(fragment, new ActivityResultController());
        List<StoragePermissionWizard.StoragePermissionResult> outcomes = new ArrayList<>();
        wizard.resultEvent.add((rs.lib.mp.event.EventListener<StoragePermissionWizard.StoragePermissionResult>) outcomes::add);
        wizard.start(StoragePermissionWizard.StoragePermissionMode.SAVE_LANDSCAPE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.alert_checkbox).getVisibility());
        // Cancelling the dialog itself, not pressing a button, still ends the wizard with
        // CANCELLED.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StoragePermissionWizard.StoragePermissionResult.CANCELLED, outcomes.get(0));
    }
}
