/*
 * Drives the main screen's shared test screen, choosing a landscape and setting the date on its
 * context. It then draws frames until the egg actors show up among the direct children of the land
 * container. Taps are sent through the stage as real touch events, so each egg must be hit-tested
 * at its screen position. The screen is reset after each test so the home it changes does not leak
 * into other tests.
 */
package yo.lib.gl.effects.eggHunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.gfx.TouchEvent;
import app.weather.thunder.LandscapeContext;
import house.TownLandscape;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Stage;
import yo.activity.MainActivityTest;
import yo.host.ui.landscape.BundledLandscapesTest;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.stage.landscape.SkyLandscape;

/** At Easter the landscape the user chose hides eggs that a tap picks; after Easter they are gone. */
@RunWith(RobolectricTestRunner.class)
public class EggHuntTest {
    /**
     * Created in each test and reset in resetHome; stays null if a test fails before creating it.
     */
    private BundledLandscapesTest.MainScreen screen;

    @After
    public void resetHome() {
        if (screen != null) screen.reset();
    }

    /**
     * Only direct children of the land container are looked at, so an egg nested deeper is not
     * found.
     */
    private List<EggActor> eggs(Landscape landscape) {
        List<EggActor> eggs = new ArrayList<>();
        for (DisplayObject d : landscape.getView().landPart.getContainer().getChildren()) {
            if (d instanceof EggActor) eggs.add((EggActor) d);
        }
        return eggs;
    }

    /** Draws frames until the eggs are hidden in the landscape; all of them. */
    private List<EggActor> hiddenEggs(Landscape landscape) throws InterruptedException {
        // Stops at the first frame with any egg, then demands exactly EGG_COUNT, so all eggs must
        // appear within that same frame. Each round advances the looper by 20 ms, draws a frame
        // and sleeps 5 ms, for at most 300 rounds.
        for (int i = 0; i < 300 && eggs(landscape).isEmpty(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            screen.renderer.onDrawFrame(MainActivityTest.GL);
            Thread.sleep(5);
        }
        List<EggActor> eggs = eggs(landscape);
        assertEquals(EggHunt.EGG_COUNT, eggs.size());
        return eggs;
    }

    private void setDay(LandscapeContext context, int year, int month, int day) {
        // Noon in UTC keeps the instant on the same calendar day for any offset up to 12 hours
        // either way. The location is kept by passing back the context's current earth position.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(year, month, day, 12, 0);
        context.setTimeAndPlace(c.getTimeInMillis(), context.getEarthPosition());
    }

    /** A tap on the screen where the egg is; it must be on the 800 x 600 screen. */
    private void tap(EggActor egg) {
        // The egg's local origin is mapped to stage coordinates, and that point is where the touch
        // lands.
        Point p = egg.localToGlobal(new Point(0, 0), new Point());
        assertTrue(p.toString(), p.x >= 0 && p.x < 800 && p.y >= 0 && p.y < 600);
        long now = SystemClock.uptimeMillis();
        Stage stage = screen.renderer.getStage();
        // A down and then an up 50 ms later at the same point, so the stage sees a short tap.
        stage.handleTouchEvent(new TouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0), now), now);
        stage.handleTouchEvent(new TouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0), now + 50), now + 50);
    }

    @Test
    public void eggsHideOnlyOnALandWithASizeWhereATapPicksThem() throws Exception {
        screen = new BundledLandscapesTest.MainScreen();
        LandscapeContext context = screen.host.getContext();
        Landscape town = screen.choose(TownLandscape.ID);
        setDay(context, 2027, Calendar.MARCH, 25);
        // Every egg hidden on the town landscape is tapped in turn, and each must be picked by its
        // own tap.
        List<EggActor> eggs = hiddenEggs(town);
        for (EggActor egg : eggs) {
            tap(egg);
            assertTrue(egg.getEgg().isPicked());
        }

        // the sky (a new user's first landscape) has no land to spread eggs on
        Landscape sky = screen.choose(SkyLandscape.ID);
        setDay(context, 2027, Calendar.MARCH, 26);
        // Twenty frames with no sleeps give a hiding step time to run before the check that the
        // sky has no eggs.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            screen.renderer.onDrawFrame(MainActivityTest.GL);
        }
        assertTrue(eggs(sky).isEmpty());
    }

    @Test
    public void eggsHideInTheChosenLandscapeAtEasterAndATapPicksOne() throws Exception {
        screen = new BundledLandscapesTest.MainScreen();
        Landscape summer = screen.choose(LandscapeLoadTaskFactory.SUMMER_ID);
        LandscapeContext context = screen.host.getContext();
        setDay(context, 2027, Calendar.MARCH, 1);
        // Before the window no eggs exist, checked without drawing any frame.
        assertTrue(eggs(summer).isEmpty());

        // Easter Sunday 2027 is March 28: the window opens three days before
        setDay(context, 2027, Calendar.MARCH, 25);
        List<EggActor> eggs = hiddenEggs(summer);
        EggActor egg = eggs.get(0);
        assertTrue(egg.isVisible());
        tap(egg);
        assertTrue(egg.getEgg().isPicked());
        // A picked egg is also hidden.
        assertFalse(egg.isVisible());

        // the day after Easter Monday the eggs are gone
        setDay(context, 2027, Calendar.MARCH, 30);
        // No frame is drawn after the date change, so setting the time alone must remove the eggs.
        assertTrue(eggs(summer).isEmpty());
    }
}
