/*
 * Tests the location properties screen for the home from end to end. It covers renaming through
 * the menu dialog, choosing a landscape through the organizer activity, and the result reported
 * when the user goes back. The test keeps the home id and its original name in fields, and the
 * @After hook uses them to undo both the rename and the landscape choice. The public static rename
 * helper opens the dialog, types the name and confirms it, and can be called without an instance.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import yo.app.R;
import yo.app.view.ads.BannerControllerTest;
import yo.host.HostApp;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;

@RunWith(RobolectricTestRunner.class)
public class LocationPropertiesFragmentTest {
    /**
     * Both fields are set by the test and read by resetHome. oldName stays null if the test stops
     * before reading it, and the name is then left as it is.
     */
    private String home;
    private String oldName;

    /** The location infos outlive a test: the home gets its name and landscape back. */
    @After
    public void resetHome() {
        LocationInfo info = LocationInfos.get(home);
        if (oldName != null) info.setName(oldName);
        // Clears whatever landscape the test picked, and apply() then commits both changes
        // together.
        info.setLandscapeId(null);
        info.apply();
        // the change goes out on the next main-thread turn (else it stays pending for the next test)
        ShadowLooper.idleMainLooper();
    }

    /** Renames the location from the screen's menu, as a user types the name and presses OK. */
    public static void rename(LocationPropertiesActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        ShadowLooper.idleMainLooper();
        // The most recent alert dialog Robolectric recorded is the rename dialog that the menu
        // click just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.location_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirmed name propagate before callers read it back from LocationInfos.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeIsRenamedGivenALiveLandscapeFromTheOrganizerAndReportedOnBack() throws Exception {
        BannerControllerTest.startApp();
        // The resolved home id is used both as the intent extra and as the LocationInfos key.
        home = HostApp.geti().getModel().getLandscapeModel().getResolvedHomeId();
        oldName = LocationInfos.get(home).getName();
        Intent start = new Intent().putExtra("extra_location_id", home).putExtra("extra_is_home", true);
        LocationPropertiesActivity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, start).setup().get();
        // With extra_is_home true, the screen's title is expected to read Home.
        assertEquals("Home", activity.getTitle().toString());

        // The padded name is stored trimmed, so "  Our place " becomes "Our place".
        rename(activity, "  Our place ");
        assertEquals("Our place", LocationInfos.get(home).getName());

        // the landscape row opens the organizer for this location; its choice is applied
        activity.findViewById(R.id.landscape_property).performClick();
        // The landscape row starts the organizer for a result, and the request carries the
        // location id under locationId with selection mode switched on.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LandscapeOrganizerActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(home, request.intent.getStringExtra("locationId"));
        assertTrue(request.intent.getBooleanExtra("extra_landscape_selection_mode", false));
        // The organizer is built from the exact intent the properties screen sent, so it sees the
        // same location and mode.
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, request.intent).setup().get();
        // the organizer lists the live landscapes, the current one first as "Default"
        CategoryViewItem live = organizer.getCategories().get(0);
        assertEquals("native", live.id);
        LandscapeItem current = live.items.get(0);
        assertTrue(current.title, current.title.startsWith("Default"));
        assertEquals(SkyLandscape.ID, current.id);
        organizer.onItemClick(current);
        // Clicking the item sets the organizer's result intent. That intent is handed back to the
        // properties screen with receiveResult under the original request, and the screen then
        // applies the chosen landscape.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(organizer).getResultIntent());
        assertEquals(SkyLandscape.ID, LocationInfos.get(home).getLandscapeId());

        // back reports what changed
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back finishes the screen with RESULT_OK and an intent that names the location and flags
        // the rename.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(home, result.getStringExtra("extra_location_id"));
        assertTrue(result.getBooleanExtra("extra_location_renamed", false));
    }
}
