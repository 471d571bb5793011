/*
 * Checks how MainActivity handles intents from tapped notifications of Firebase origin. One
 * launched with a url extra makes the activity start a view intent for that url. One delivered
 * later through newIntent with a large versionCode makes the host fragment's guide controller show
 * a dialog titled from the notification.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import yo.app.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationIntentHandlerTest {

    /**
     * Every notification intent carries the Firebase origin, the title "News" and the given id;
     * tests add the extras that id needs.
     */
    private static Intent notification(String id) {
        return new Intent(Intent.ACTION_MAIN)
                .putExtra(NotificationIntentHelper.ORIGIN_EXTRA, NotificationIntentHelper.FIREBASE_ORIGIN)
                .putExtra(NotificationIntentHelper.TITLE_EXTRA, "News")
                .putExtra(NotificationIntentHelper.ID_EXTRA, id);
    }

    @Test
    public void aTappedNotificationOpensItsUrlAndANewerVersionAsksForTheUpdate() {
        Intent start = notification("url").putExtra("url", "https://example.org/news");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        Intent browser = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/news"), browser.getData());

        // a notification for a newer version, tapped while the app runs
        controller.newIntent(notification("sale").putExtra("versionCode", "999999"));
        // Idling lets the new intent be handled and the dialog show.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        HostFragment fragment = (HostFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(fragment.getGuideController().getLastDialog().isShowing());
        assertEquals("News", Shadows.shadowOf(fragment.getGuideController().getLastDialog()).getTitle().toString());
    }
}
