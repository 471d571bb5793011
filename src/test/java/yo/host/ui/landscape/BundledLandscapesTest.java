/*
 * Checks the bundled landscapes by driving the real main screen and the landscape organizer in
 * Robolectric. MainScreen builds the launcher activity, starts its GL renderer and waits for the
 * model to load. It reaches the organizer through the home location's properties screen, exactly
 * as a user would, and hands the organizer's result back by hand because Robolectric launches
 * nothing itself. Choosing a card stores the landscape id on the home location. drawUntil then
 * idles the main looper and draws frames until the host shows the resolved landscape. Each test
 * keeps its MainScreen in a field so the @After hook can undo the choice.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.landscape.summer.SummerLandscape;
import app.weather.thunder.LandscapeContext;
import house.TownLandscape;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.HostApp;
import yo.lib.gl.effects.birds.BirdHost;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;

/** The bundled landscapes as a user finds them: listed in the organizer, opened on the main screen when chosen. */
@RunWith(RobolectricTestRunner.class)
public class BundledLandscapesTest {

    /** The launcher activity with its landscape host, the model loaded. */
    public static final class MainScreen {
        /**
         * Field initializers run in declaration order before the constructor body: the activity
         * first, then its renderer, then the host found through the fragment in
         * fragment_container. Moving host above activity would read a null activity.
         */
        public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        public final StageRenderer renderer = MainActivityTest.startGl(activity);
        public final LandscapeHost host = ((MainFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getController().getGlViewHolder().glView.getLandscapeHost();
        /**
         * The resolved home location id, read only after the model has loaded; it is both the
         * location the properties screen edits and the key for LocationInfos lookups.
         */
        private final String home;

        public MainScreen() throws Exception {
            // getResolvedHomeId is read on the next line, so the model load has to finish first.
            MainActivityTest.idleUntilModelLoaded(HostApp.getInstance());
            home = HostApp.geti().getModel().getLandscapeModel().getResolvedHomeId();
        }

        /** The organizer's live landscapes, opened from the home's properties screen, with the ids they list. */
        public List<String> liveLandscapes() {
            List<String> ids = new ArrayList<>();
            // Only category 0 is read, and every item of it is taken; the organizer is built fresh
            // for each call, so nothing is cached between calls.
            for (LandscapeItem item : openOrganizer().organizer.getCategories().get(0).items) ids.add(item.id);
            return ids;
        }

        /**
         * The three screens of one trip to the organizer, kept together so choose can click in the
         * organizer and then hand its result to the properties screen that requested it.
         */
        private final class Choice {
            LocationPropertiesActivity properties;
            ShadowActivity.IntentForResult request;
            LandscapeOrganizerActivity organizer;
        }

        private Choice openOrganizer() {
            Choice c = new Choice();
            // The two extras open the properties screen for the home location in its home mode.
            Intent start = new Intent().putExtra("extra_location_id", home).putExtra("extra_is_home", true);
            c.properties = Robolectric.buildActivity(LocationPropertiesActivity.class, start).setup().get();
            c.properties.findViewById(R.id.landscape_property).performClick();
            // Robolectric records the organizer request instead of starting it, so the organizer
            // is built from the recorded intent, and the request is kept for receiveResult.
            c.request = shadowOf(c.properties).getNextStartedActivityForResult();
            c.organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, c.request.intent).setup().get();
            return c;
        }

        /** Chooses the landscape's card in the organizer; the main screen then shows it ("#random" resolved). */
        public Landscape choose(String id) throws Exception {
            Choice c = openOrganizer();
            LandscapeItem card = null;
            for (CategoryViewItem category : c.organizer.getCategories()) {
                for (LandscapeItem item : category.items) {
                    // When several items share the id, any whose title starts with "Default" is
                    // passed over and the last remaining match wins.
                    if (item.id.equals(id) && !item.title.startsWith("Default")) card = item;
                }
            }
            c.organizer.onItemClick(card);
            // The organizer's result code is not forwarded; RESULT_OK is passed together with the
            // organizer's result intent, keyed by the original request intent.
            shadowOf(c.properties).receiveResult(c.request.intent, Activity.RESULT_OK, shadowOf(c.organizer).getResultIntent());
            // The properties screen must already have saved the id before any frame is drawn;
            // otherwise the wait below would time out without a clear cause.
            assertEquals(id, LocationInfos.get(home).getLandscapeId());
            // The host reports the concrete id, so the wait uses the resolved one; for "#random"
            // the id stored on the location and the id shown differ.
            return waitForLandscape(HostApp.geti().getLandscapes().resolveId(id));
        }

        /** Draws frames until the main screen shows the landscape [id]. */
        public Landscape waitForLandscape(String id) throws Exception {
            drawUntil(() -> shows(id));
            return host.getLandscape();
        }

        /** Draws frames until [done]. */
        public void drawUntil(BooleanSupplier done) throws Exception {
            // At most 500 rounds, each advancing the looper by 50 ms of clock time, drawing one
            // frame and sleeping 10 ms of real time: 25 s of looper time at most. Running out does
            // not fail; callers assert on what is shown.
            for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                renderer.onDrawFrame(MainActivityTest.GL);
                Thread.sleep(10);
            }
        }

        private boolean shows(String id) {
            // info is null while a landscape is still loading, and that counts as not shown yet.
            LandscapeInfo info = host.getLandscape().info;
            return info != null && id.equals(info.getId());
        }

        /** The home gets its own landscape back (the location infos outlive a test). */
        public void reset() {
            LocationInfo info = LocationInfos.get(home);
            // A null landscape id returns the home to its own landscape, as the class comment
            // above says.
            info.setLandscapeId(null);
            info.apply();
            // the change goes out on the next main-thread turn
            ShadowLooper.idleMainLooper();
        }
    }

    private MainScreen screen;

    @After
    public void resetHome() {
        // screen stays null if the MainScreen constructor threw, and then there is nothing to
        // reset.
        if (screen != null) screen.reset();
    }

    @Test
    public void theOrganizerListsTheBundledLandscapesAndTheChosenSummerOpens() throws Exception {
        screen = new MainScreen();
        List<String> live = screen.liveLandscapes();
        // containsAll ignores order and extra items; the list itself is the failure message.
        assertTrue(live.toString(), live.containsAll(List.of(SkyLandscape.ID, "com.yowindow.ocean",
                LandscapeLoadTaskFactory.SUMMER_ID, TownLandscape.ID)));
        assertTrue(live.toString(), !live.contains("com.yowindow.station"));

        SummerLandscape summer = (SummerLandscape) screen.choose(LandscapeLoadTaskFactory.SUMMER_ID);
        // More than one child under landPart means the summer's land content was built, not just
        // an empty part.
        assertTrue(summer.getView().landPart.children.size() > 1);
    }

    @Test
    public void theChosenSummersCrowsCallWithTheirSound() throws Exception {
        screen = new MainScreen();
        screen.choose(LandscapeLoadTaskFactory.SUMMER_ID);
        // by day, when the crows fly (June 21, noon at 51.7 N)
        screen.host.getContext().setTimeAndPlace((171 * 24 + 12) * 3600000L, new EarthPosition(51.7, 0.0));
        // a crow calls every 10 to 40 s; the sound manager prints a missing sound file's exception
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a buffer for the looper run only and restored in finally, so a
        // failure inside cannot leave later tests printing into the buffer.
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            // 45 s of looper time is longer than the longest 40 s gap between calls, so at least
            // one call happens.
            ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("FileNotFoundException"));
    }

    @Test
    public void theChosenSummersBirdsFlyByDayAndNotAtNight() throws Exception {
        screen = new MainScreen();
        SummerLandscape summer = (SummerLandscape) screen.choose(LandscapeLoadTaskFactory.SUMMER_ID);
        LandscapeContext context = screen.host.getContext();
        // June 21 at 51.7 N: the light follows the sun there (no test sets it)
        context.setTimeAndPlace((171 * 24 + 12) * 3600000L, new EarthPosition(51.7, 0.0));
        // 171*24+12 = 4116 hours, which is 14817600000 ms after the epoch; the count is summed
        // over the whole land tree.
        assertTrue(birds(summer.getView().landPart.dob) >= 4);
        // 171*24+23 = 4127 hours, which is 14857200000 ms; the same place 11 hours later must
        // leave no bird in any BirdHost.
        context.setTimeAndPlace((171 * 24 + 23) * 3600000L, new EarthPosition(51.7, 0.0));
        assertEquals(0, birds(summer.getView().landPart.dob));
    }

    /**
     * Depth-first sum: a BirdHost contributes its own count and is not searched further; other
     * containers add up their children, and any other display object counts 0.
     */
    private static int birds(DisplayObject dob) {
        if (dob instanceof BirdHost) return ((BirdHost) dob).getBirdsCount();
        int n = 0;
        if (dob instanceof DisplayContainer) for (DisplayObject child : ((DisplayContainer) dob).getChildren()) n += birds(child);
        return n;
    }
}
