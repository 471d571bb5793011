/*
 * Tests the main screen's overflow menu and the dialogs, ads and screens it leads to, driving
 * MainActivity under Robolectric. Tests set static state (HostModel.edition, stored preferences,
 * published remote config) before start() builds the activity and waits for the host model.
 * tearDown restores the edition and the remote config so later tests begin from the unlimited
 * edition with nothing published. clickRow is the shared entry, used by other test classes too: it
 * opens the overflow list through the options menu and clicks a row by title. Results of started
 * screens are fed back with receiveResult to check what the main screen does with them.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;

import yo.activity.subscription.SubscriptionActivity;
import yo.app.R;
import yo.host.HostApp;
import yo.host.model.HostModel;
import yo.host.model.options.PreferenceStore;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.work.WeatherDownloadManager;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.location.properties.LocationPropertiesFragmentTest;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationModel;

/** The main screen's menu and the guides it runs, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @After
    public void tearDown() {
        // Edition is static and outlives the test; the free-edition tests here change it.
        HostModel.edition = HostModel.AppEdition.UNLIMITED;
        // An empty map clears whatever a test published, such as the sale discount.
        FirebaseRemoteConfig.publish(new HashMap<>());
    }

    private static ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.idleUntilModelLoaded(HostApp.getInstance());
        // The extra idle runs work posted once the model loaded, so dialogs and started activities
        // are in place when the caller checks.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Starts the main screen for a returning user of the free edition, for whom the interstitial is paced. */
    private static ActivityController<MainActivity> startWithAds() throws InterruptedException {
        HostModel.edition = HostModel.AppEdition.FREE;
        // Written before start() so the activity reads a launch count of 10 at launch.
        PreferenceStore.putLong("launchCount", 10);
        return start();
    }

    private static yo.app.AppContext app(MainActivity activity) {
        return ((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getApp();
    }

    /** The action bar's overflow item, then the row titled [title] of the list it opened. */
    public static void clickRow(MainActivity activity, String title) {
        // Selecting the overflow item through onMenuItemSelected takes the same path as a tap;
        // idling lets the list dialog show.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(R.id.overflow_action));
        ShadowLooper.idleMainLooper();
        // Read from the latest alert dialog, so it must be the one just opened.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = titles(list.getListView().getAdapter());
        // On failure the message is the full list of titles, showing what the menu offered.
        assertTrue(titles.toString(), titles.contains(title));
        // The index of the first row with that title is clicked, so with a duplicate title the
        // first one wins.
        shadowOf(list).clickOnItem(titles.indexOf(title));
    }

    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        // Every adapter item is cast to OverflowMenuItem; any other item type throws
        // ClassCastException.
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((OverflowMenuItem) adapter.getItem(i)).title.toString());
        return titles;
    }

    @Test
    public void theOverflowRowsOpenTheirScreensAndTheMainScreenShowsWhatCameBack() throws InterruptedException {
        // Free edition, so the menu offers Get Full Version, clicked near the end.
        HostModel.edition = HostModel.AppEdition.FREE;
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        MainActivityTest.startGl(activity);
        ShadowActivity shadow = shadowOf(activity);
        LocationModel model = HostApp.getInstance().getModel().getLocationModel();
        String homeId = model.getHomeId();

        clickRow(activity, "Location Properties");
        ShadowActivity.IntentForResult properties = shadow.getNextStartedActivityForResult();
        assertEquals(LocationPropertiesActivity.class.getName(), properties.intent.getComponent().getClassName());
        assertEquals(homeId, properties.intent.getStringExtra("extra_location_id"));
        assertTrue(properties.intent.getBooleanExtra("extra_is_home", false));
        // the properties screen renames the home; Back hands the result to the main screen
        LocationPropertiesActivity screen = Robolectric.buildActivity(LocationPropertiesActivity.class, properties.intent).setup().get();
        LocationInfo home = LocationInfos.get(homeId);
        String oldName = home.getName();
        String oldLandscape = home.getLandscapeId();
        // An array so the lambda can change the count of location model changes.
        int[] changes = {0};
        model.onChange.add((rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>) e -> changes[0]++);
        try {
            LocationPropertiesFragmentTest.rename(screen, "Our place");
            screen.onBackPressed();
            // Reset after Back so only the changes from handing the result to the main screen are
            // counted; exactly one is expected.
            changes[0] = 0;
            shadow.receiveResult(properties.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertEquals(1, changes[0]);
            assertEquals("Our place", home.getName());

            clickRow(activity, "Landscapes");
            ShadowActivity.IntentForResult organizer = shadow.getNextStartedActivityForResult();
            assertEquals(LandscapeOrganizerActivity.class.getName(), organizer.intent.getComponent().getClassName());
            assertEquals(homeId, organizer.intent.getStringExtra("locationId"));
            // The organizer is not run; its result is given as RESULT_OK with a selected landscape
            // id, which the main screen applies to home.
            shadow.receiveResult(organizer.intent, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "com.yowindow.summer"));
            assertEquals("com.yowindow.summer", home.getLandscapeId());
        } finally {
            // The home's name and landscape are put back and applied even on failure, so later
            // tests see the old home.
            home.setName(oldName);
            home.setLandscapeId(oldLandscape);
            home.apply();
        }

        clickRow(activity, "Alarm Clock");
        assertEquals(AlarmListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        clickRow(activity, "Get Full Version");
        Intent purchase = shadow.getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), purchase.getComponent().getClassName());
        // The -1 default tells a missing extra from page 0.
        assertEquals(0, purchase.getIntExtra("pageIndex", -1));

        clickRow(activity, "Share");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void comingBackFromAMenuScreenAsksForTheInterstitial() throws InterruptedException {
        ActivityController<MainActivity> controller = startWithAds();
        MainActivity activity = controller.get();
        // No native splash ad is loaded before the first return.
        assertFalse(app(activity).getNativeSplashAd().isLoaded());

        comeBackFromTheAlarmList(controller);
        // the first request only preloads the interstitial's ad
        assertTrue(app(activity).getNativeSplashAd().isLoaded());
    }

    @Test
    public void onAReturnWithTheAppOpenAdTheInterstitialShowsOnlyOnceTheAdCloses() throws InterruptedException {
        ActivityController<MainActivity> controller = startWithAds();
        yo.app.AppContext app = app(controller.get());
        comeBackFromTheAlarmList(controller);
        weather.cache.WeatherCacheTest.waitUntil(() -> app.getAppOpenAdOwner().getAd().isLoaded());

        clickRow(controller.get(), "Alarm Clock");
        // The second return: the app-open ad shows now, and the interstitial asked for waits
        // behind it.
        controller.pause().stop().restart().start().resume();
        // the app-open ad is over the screen; the interstitial asked for on the return waits
        assertTrue(app.isNativeWindowOpen());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Idling lets the waiting interstitial show.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.isNativeWindowOpen());
    }

    /** Opens the alarm list from the menu row and comes back from it to the main screen. */
    private static void comeBackFromTheAlarmList(ActivityController<MainActivity> controller) {
        clickRow(controller.get(), "Alarm Clock");
        // The same activity is restarted and resumed, as on a return from a started screen.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    /** Comes back from the alarm list (closing the ad interstitial, waiting out its timeout) until the app's own offer shows. */
    private static AlertDialog returnUntilTheOwnOffer(ActivityController<MainActivity> controller) {
        // At most 12 returns; a showing dialog without the close_ad view is the app's own offer,
        // and if none shows the test fails.
        for (int i = 0; i < 12; i++) {
            comeBackFromTheAlarmList(controller);
            android.app.Dialog shown = ShadowDialog.getLatestDialog();
            // The own offer is taken to be an AlertDialog.
            if (shown != null && shown.isShowing() && shown.findViewById(R.id.close_ad) == null) return (AlertDialog) shown;
            if (shown != null && shown.isShowing()) shown.findViewById(R.id.close_ad).performClick();
            // Looper time is advanced, not wall time, so the wait costs no real time.
            ShadowLooper.idleMainLooper(301, java.util.concurrent.TimeUnit.SECONDS);
        }
        throw new AssertionError("no offer of the app's own");
    }

    @Test
    public void theInterstitialsOwnOfferClosesAndItsButtonOpensThePurchaseScreenAtItsTab() throws InterruptedException {
        ActivityController<MainActivity> controller = startWithAds();
        MainActivity activity = controller.get();
        rs.lib.mp.gl.StageRenderer renderer = MainActivityTest.startGl(activity);
        yo.app.AppContext app = app(activity);

        returnUntilTheOwnOffer(controller).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Closing the offer closes the native window.
        assertFalse(app.isNativeWindowOpen());

        AlertDialog offer = returnUntilTheOwnOffer(controller);
        assertEquals("Get Full Version", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The tab is the position of the offer's title in this list, e.g. "All landscapes
        // available" gives 1, or -1 if the title is none of these; the purchase screen must open
        // at that tab.
        int tab = List.of("No advertising", "All landscapes available", "Forecast in notification area").indexOf(shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(app.isNativeWindowOpen());
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(tab, purchase.getIntExtra("pageIndex", -1));
        // Opening the purchase screen does not grant the unlimited license.
        assertFalse(HostApp.getInstance().getLicenseManager().isUnlimited());
        renderer.onDrawFrame(MainActivityTest.GL);
        // After the offer closes, a frame shows the GL stage is still the one the renderer drives.
        assertSame(renderer.getStage(), app.getGlController().screen.getStage());
    }

    @Test
    public void theSaleReminderOpensThePurchaseScreenInSaleModeOnceItIsDue() throws InterruptedException {
        HostModel.edition = HostModel.AppEdition.FREE;
        Map<String, String> sale = new HashMap<>();
        sale.put("subscription_discount_percent", "30");
        // A 30 percent discount is published and the remote config downloaded before the activity
        // starts, so the launch sees the sale.
        FirebaseRemoteConfig.publish(sale);
        // Reset first so the download task below makes a new attempt.
        yo.host.remoteconfig.RemoteConfigController.resetAttempt();
        HostApp.getInstance().getRemoteConfig().createDownloadTask().start();
        ShadowLooper.idleMainLooper();
        // A sale reminder time one second in the past makes the reminder due at launch.
        PreferenceStore.putLong("sale", System.currentTimeMillis() - 1000);
        MainActivity activity = start().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("saleMode", false));
        assertTrue(started.getBooleanExtra("reminder", false));
    }

    @Test
    public void theBlockedNotificationAlertShowsAsAGuide() throws Exception {
        // the ongoing notification on, its channel blocked; set in this test's options tree alone
        // (an apply would reach the background-download listeners earlier tests left on Options),
        // and its background downloads are not this test's: none is queued
        Options.getWrite().getJson().put("notifications", new JSONObject().put("temperature", true));
        // The background download job is turned off.
        WeatherDownloadManager.setJobEnabled(HostApp.getInstance().weatherDownloadManager, false);
        NotificationManager manager = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Notifications are disabled for the app before start, so the launch finds the ongoing
        // notification on but blocked.
        shadowOf(manager).setNotificationsEnabled(false);
        start();
        // The guide is an AppCompat alert dialog, hence the cast.
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(alert.findViewById(R.id.alert_checkbox) != null);
    }
}
