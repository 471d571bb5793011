/*
 * Exercises small Android helpers against Robolectric's shadows: an alarm scheduler, persisted
 * folder-permission grants, case-insensitive lookups in a DocumentFile tree, notification channel
 * creation and an open-document intent. Each test calls one helper, then reads the outcome back
 * from the system service, the content resolver or the returned object rather than from the helper
 * itself.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void schedulesAnExactWakeUpAlarm() {
        PendingIntent sender = PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE);
        AlarmScheduler.scheduleExact(app, 1_800_000_000_000L, sender);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The shadow records each alarm that is set, so peeking the next one shows the trigger
        // time and type the scheduler passed; RTC_WAKEUP means wall-clock time that wakes the
        // device.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(1_800_000_000_000L, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    }

    @Test
    public void releasesTheFolderGrantItTook() {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures");
        AndroidPermissions.takeUriPermission(app, uri);
        // Exactly one grant after taking it shows the helper persisted it; the release must then
        // remove that grant again.
        assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());
        AndroidPermissions.releaseUriPermission(app, uri);
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    @Test
    public void findsFilesAndFoldersWhateverTheirCase() throws Exception {
        File dir = new File(app.getFilesDir(), "picked");
        new File(dir, "Photos").mkdirs();
        new File(dir, "Notes.TXT").createNewFile();
        DocumentFile parent = DocumentFile.fromFile(dir);

        assertEquals("Photos", DocumentFileUtils.findDirectory(parent, "PHOTOS").getName());
        // Null although a "Photos" entry exists: findFile matches files only, so a directory of
        // that name is not returned, whatever the case.
        assertNull(DocumentFileUtils.findFile(parent, "photos"));
        assertEquals("Notes.TXT", DocumentFileUtils.findFile(parent, "notes.txt").getName());
        // The suffix "TXT" matches "Notes.TXT" and the directory is not counted, which gives one.
        assertEquals(1, DocumentFileUtils.listFilesWithSuffix(parent, "TXT").size());
        assertTrue(DocumentFileUtils.findOrCreateFile(parent, "Music").isDirectory());
    }

    @Test
    public void createsANotificationChannelOnce() {
        NotificationChannels.createNotificationChannel(app, "weather", "Weather", "Current weather", NotificationManager.IMPORTANCE_LOW);
        // This reuses the id with a new name and importance; the asserts below show that the first
        // settings stand, so a repeated call leaves an existing channel as it is.
        NotificationChannels.createNotificationChannel(app, "weather", "Other", "Other", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Weather", manager.getNotificationChannel("weather").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("weather").getImportance());
    }

    @Test
    public void buildsAnOpenDocumentIntent() {
        Intent intent = IntentUtils.createOpenDocumentIntent();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        assertEquals(2, intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
    }
}
