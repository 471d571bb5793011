package yo.host.ui.alarm;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import rs.lib.mp.locale.Localization;

/**
 * The alarm list the landscape opens (a tap on its clock): the device's next alarm clock, or a
 * note that none is set.
 */
public class AlarmListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(describeNextAlarm());
        setContentView(text);
        setTitle(Localization.translate("Alarm Clock"));
    }

    /** The next alarm's time, or "No alarms". */
    public String describeNextAlarm() {
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        AlarmManager.AlarmClockInfo next = manager == null ? null : manager.getNextAlarmClock();
        if (next == null) return Localization.translate("No alarms");
        return Localization.translate("Next alarm") + ": " + DateFormat.getTimeFormat(this).format(next.getTriggerTime());
    }
}
