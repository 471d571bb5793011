/*
 * Builds its views in code: a label field, an add button and a list, all inside a scroll view. The
 * add button opens a time picker. Its choice stores a new alarm through the content resolver,
 * schedules it with AlarmStateManager and redraws the list. onResume also redraws the list from
 * AlarmInstance.getAll.
 */
package yo.host.ui.alarm;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.List;

import rs.lib.mp.locale.Localization;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.data.AlarmInstance;

/**
 * The alarm clock the landscape opens (a tap on its clock): the app's alarms, and a button that
 * adds one at the time the user picks, with the label typed above it.
 */
public class AlarmListActivity extends AppCompatActivity {
    private EditText label;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        label = new EditText(this);
        label.setHint(Localization.translate("Label"));
        content.addView(label);
        Button add = new Button(this);
        add.setText(Localization.translate("Add alarm"));
        add.setOnClickListener(v -> pickTime());
        content.addView(add);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        content.addView(list);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
        setTitle(Localization.translate("Alarm Clock"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is redrawn on every resume so alarms changed while the screen was away show up.
        showAlarms();
    }

    /** The platform's time picker, at the current time. */
    private void pickTime() {
        Calendar now = Calendar.getInstance();
        // The picker starts at the current time and follows the user's 12-hour or 24-hour setting.
        new TimePickerDialog(this, (picker, hour, minutes) -> addAlarm(hour, minutes),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    private void addAlarm(int hour, int minutes) {
        AlarmInstance alarm = new AlarmInstance();
        alarm.hour = hour;
        alarm.minutes = minutes;
        String text = label.getText().toString().trim();
        // A blank or whitespace-only label is stored as null, and showAlarms then omits it.
        alarm.label = text.isEmpty() ? null : text;
        AlarmInstance.add(getContentResolver(), alarm);
        // Scheduled at the next occurrence from nextTime, never at a past time.
        AlarmStateManager.schedule(this, alarm, nextTime(hour, minutes));
        label.setText("");
        showAlarms();
    }

    /** When the clock next shows hour:minutes: today, or tomorrow once today's has passed. */
    private static long nextTime(int hour, int minutes) {
        Calendar time = Calendar.getInstance();
        long now = time.getTimeInMillis();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minutes);
        // Seconds and milliseconds are zeroed so the alarm falls exactly on the minute.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves one day on. At 14:30:20, picking 14:30 gives 14:30:00
        // tomorrow, while 15:00 gives today.
        if (time.getTimeInMillis() <= now) time.add(Calendar.DAY_OF_YEAR, 1);
        return time.getTimeInMillis();
    }

    private void showAlarms() {
        // Old rows are dropped first, so each redraw shows each stored alarm exactly once.
        list.removeAllViews();
        List<AlarmInstance> alarms = AlarmInstance.getAll(getContentResolver());
        if (alarms.isEmpty()) {
            // With no alarms the list shows one placeholder row instead of an empty area.
            addRow(Localization.translate("No alarms"));
        }
        for (AlarmInstance alarm : alarms) {
            // Example row: the formatted time, two spaces, then the label when one is set.
            addRow(alarm.formatTime() + (alarm.label != null ? "  " + alarm.label : ""));
        }
    }

    private void addRow(String text) {
        TextView row = new TextView(this);
        row.setText(text);
        list.addView(row);
    }
}
