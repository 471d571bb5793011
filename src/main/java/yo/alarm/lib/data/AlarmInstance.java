/*
 * Maps one alarm instance to and from the alarm provider's rows. Static helpers build the instance
 * URI, read one row or all rows through a cursor in COLUMNS order, insert a new row, and update
 * only the state column. An instance keeps its fields in public variables, with id -1 until it is
 * stored.
 */
package yo.alarm.lib.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One ringing of an alarm: when (hour, minutes), its label and its state, as kept by the alarm
 * provider (AlarmProvider).
 */
public final class AlarmInstance {
    public static final String AUTHORITY = "yo.app.alarms";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances");

    /** States: 0 silent, 5 firing, 4 snoozed, 7 dismissed. */
    public static final int SILENT_STATE = 0;
    public static final int SNOOZE_STATE = 4;
    public static final int FIRED_STATE = 5;
    public static final int DISMISSED_STATE = 7;

    /**
     * fromCursor reads by position, so this order must match the index of each getter there.
     */
    public static final String[] COLUMNS = {"_id", "hour", "minutes", "label", "alarm_state"};

    /**
     * -1 means not yet stored; toValues then leaves out _id so the database assigns one.
     */
    public long id = -1;
    public int hour;
    public int minutes;
    public String label;
    public int alarmState;

    public static Uri getUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /** Null when the provider has no instance with the id. */
    public static AlarmInstance fromId(ContentResolver resolver, long id) {
        // The cursor is closed by try-with-resources; a null cursor or an empty result gives null.
        try (Cursor c = resolver.query(getUri(id), COLUMNS, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            return fromCursor(c);
        }
    }

    /** Every instance the provider keeps, by time of day. */
    public static List<AlarmInstance> getAll(ContentResolver resolver) {
        List<AlarmInstance> all = new ArrayList<>();
        // Sorted by hour, then minutes, so 6:45 comes before 7:05; a null cursor gives an empty
        // list.
        try (Cursor c = resolver.query(CONTENT_URI, COLUMNS, null, null, "hour, minutes")) {
            while (c != null && c.moveToNext()) all.add(fromCursor(c));
        }
        return all;
    }

    private static AlarmInstance fromCursor(Cursor c) {
        AlarmInstance a = new AlarmInstance();
        a.id = c.getLong(0);
        a.hour = c.getInt(1);
        a.minutes = c.getInt(2);
        a.label = c.getString(3);
        a.alarmState = c.getInt(4);
        return a;
    }

    /** The time of day it rings, "07:30". */
    public String formatTime() {
        // Locale.US keeps ASCII digits whatever the device locale, and %02d pads, so hour 7 and
        // minutes 5 give 07:05.
        return String.format(Locale.US, "%02d:%02d", hour, minutes);
    }

    public ContentValues toValues() {
        ContentValues v = new ContentValues();
        if (id != -1) v.put("_id", id);
        v.put("hour", hour);
        v.put("minutes", minutes);
        v.put("label", label);
        v.put("alarm_state", alarmState);
        return v;
    }

    /** Stores a new instance and gives it its id. */
    public static AlarmInstance add(ContentResolver resolver, AlarmInstance instance) {
        Uri uri = resolver.insert(CONTENT_URI, instance.toValues());
        // parseId reads the trailing id of the URI that AlarmProvider builds from the new row id.
        instance.id = ContentUris.parseId(uri);
        return instance;
    }

    public static void updateState(ContentResolver resolver, long id, int state) {
        ContentValues v = new ContentValues();
        v.put("alarm_state", state);
        // Only alarm_state changes; an id with no row updates nothing.
        resolver.update(getUri(id), v, null, null);
    }

    @Override
    public String toString() {
        return "AlarmInstance(id=" + id + ", " + hour + ":" + minutes + ", state=" + alarmState + ")";
    }
}
