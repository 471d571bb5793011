/*
 * Drives AlarmListActivity through its plain view tree. The content root holds a ScrollView around
 * a LinearLayout whose children are the label field (0), the Add button (1) and the list of row
 * texts (2). addAlarm types a label, taps Add, sets the time picker and confirms; rows reads back
 * every row's text. The test checks the row format and the triggers scheduled with AlarmManager.
 */
package yo.host.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {

    @Test
    public void listsTheAlarmsAndAddsOneAtTheTimePicked() {
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        // With no alarms the list shows a single placeholder row.
        assertEquals(List.of("No alarms"), rows(activity));

        // Times one hour ahead and one hour back, taken from the local calendar; for example at
        // 10:30 they are 11:30 and 9:30.
        long now = System.currentTimeMillis();
        Calendar later = Calendar.getInstance();
        later.setTimeInMillis(now + TimeUnit.HOURS.toMillis(1));
        Calendar passed = Calendar.getInstance();
        passed.setTimeInMillis(now - TimeUnit.HOURS.toMillis(1));
        addAlarm(activity, "Wake up", later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        // An empty label gives a row with the time only.
        addAlarm(activity, "", passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE));

        List<String> rows = rows(activity);
        assertEquals(2, rows.size());
        // Rows show the time as HH:MM, then two spaces and the label.
        assertTrue(rows.contains(String.format("%02d:%02d  Wake up", later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE))));
        assertTrue(rows.contains(String.format("%02d:%02d", passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE))));
        // the system rings the first within the hour, and the one already passed today tomorrow
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // The picker drops seconds, so triggers may be up to a minute off the exact hour marks.
        long minute = TimeUnit.MINUTES.toMillis(1);
        // Alarms are checked in the order they were added: 11:30 rings one hour after 10:30.
        assertTrue(Math.abs(alarms.get(0).getTriggerAtMs() - (now + TimeUnit.HOURS.toMillis(1))) <= minute);
        // 9:30 has passed today, so it rings tomorrow, 23 hours from now; this holds just after
        // midnight too, as the hour back then falls late today.
        assertTrue(Math.abs(alarms.get(1).getTriggerAtMs() - (now + TimeUnit.HOURS.toMillis(23))) <= minute);
    }

    /** Types the label, taps Add alarm and sets the time in the time picker. */
    public static void addAlarm(AlarmListActivity activity, String label, int hour, int minutes) {
        LinearLayout content = content(activity);
        ((EditText) content.getChildAt(0)).setText(label);
        ((Button) content.getChildAt(1)).performClick();
        // The latest dialog is the time picker that the Add tap opened.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minutes);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Adding and scheduling run on the main looper, so it is idled before the rows and alarms
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LinearLayout content(AlarmListActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        // The content root's first child is the ScrollView, and its only child is the LinearLayout
        // that holds the fields.
        return (LinearLayout) ((ScrollView) root.getChildAt(0)).getChildAt(0);
    }

    private static List<String> rows(AlarmListActivity activity) {
        LinearLayout list = (LinearLayout) content(activity).getChildAt(2);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((TextView) list.getChildAt(i)).getText().toString());
        return rows;
    }
}
