/*
 * Drives the rename dialog as a user would. It builds the dialog on a live main activity and
 * collects every confirmed name into a list through the callback. It then checks three inputs: a
 * whitespace-only name keeps the dialog open, an empty name disables OK, and a padded name reaches
 * the callback once, trimmed, before the dialog closes.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import yo.activity.MainActivity;
import yo.app.R;

@RunWith(RobolectricTestRunner.class)
public class RenameLocationDialogTest {

    @Test
    public void confirmsTheTrimmedNameAndKeepsABlankOneOpen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RenameLocationDialog rename = new RenameLocationDialog(activity);
        List<String> names = new ArrayList<>();
        rename.setOnTextConfirmed(name -> {
            names.add(name);
            return Unit.INSTANCE;
        });
        AlertDialog dialog = rename.createDialog("Rename", "Name", "Home", 1);
        dialog.show();
        // Runs the main-thread work queued by show() before the name field is looked up.
        ShadowLooper.idleMainLooper();
        EditText field = dialog.findViewById(R.id.location_name);

        // Three spaces leave OK clickable, but the dialog stays up and nothing reaches the
        // callback; the final list check proves this.
        field.setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        field.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // Only this name is confirmed, with its surrounding spaces removed.
        field.setText("  Lake house ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Lake house"), names);
        assertFalse(dialog.isShowing());
    }
}
