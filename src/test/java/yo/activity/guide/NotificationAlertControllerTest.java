/*
 * Starts NotificationAlertController on the main activity's fragment and reads back what it stores
 * in ReminderOptions under KEY once its dialog is dismissed. Dismissing with the checkbox left as
 * it is postpones the reminder, while unchecking it first stops reminders for good.
 */
package yo.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import yo.activity.MainActivity;
import yo.app.R;
import yo.host.model.options.ReminderOptions;

@RunWith(RobolectricTestRunner.class)
public class NotificationAlertControllerTest {
    /**
     * Key under which the controller's timeout and next reminder time are read back.
     */
    private static final String KEY = "temperatureNotificationMissing";

    @Test
    public void remindLaterDoublesTheTimeoutAndUncheckedStopsReminders() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment is handed over through a supplier, so the controller obtains it when it
        // needs it.
        NotificationAlertController controller = new NotificationAlertController(() -> fragment);
        controller.start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The time is taken before dismissal, so the lower bound on the next reminder holds
        // however long the idle takes.
        long before = System.currentTimeMillis();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isFinished());
        // One postponement doubles the stored timeout, yet the next time is only checked to be at
        // least DEFAULT_TIMEOUT ahead.
        assertEquals(2 * ReminderOptions.DEFAULT_TIMEOUT, ReminderOptions.getTimeout(KEY));
        assertTrue(ReminderOptions.getNextTime(KEY) >= before + ReminderOptions.DEFAULT_TIMEOUT);

        // A second controller reuses the same key, so it starts from the doubled timeout stored
        // above.
        new NotificationAlertController(() -> fragment).start();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.alert_checkbox)).setChecked(false);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // A next time of -1 is the stored state once the unchecked box has turned reminders off.
        assertEquals(-1L, ReminderOptions.getNextTime(KEY));
    }
}
