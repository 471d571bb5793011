package yo.lib.gl.effects.eggHunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import app.weather.thunder.LandscapeContext;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.MouseEvent;
import yo.activity.MainActivityTest;
import yo.host.ui.landscape.BundledLandscapesTest;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

/** At Easter the landscape the user chose hides eggs that a tap picks; after Easter they are gone. */
@RunWith(RobolectricTestRunner.class)
public class EggHuntTest {
    private BundledLandscapesTest.MainScreen screen;

    @After
    public void resetHome() {
        if (screen != null) screen.reset();
    }

    private List<EggActor> eggs(Landscape landscape) {
        List<EggActor> eggs = new ArrayList<>();
        for (DisplayObject d : landscape.getView().landPart.getContainer().getChildren()) {
            if (d instanceof EggActor) eggs.add((EggActor) d);
        }
        return eggs;
    }

    private void setDay(LandscapeContext context, int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(year, month, day, 12, 0);
        context.setTimeAndPlace(c.getTimeInMillis(), context.getEarthPosition());
    }

    @Test
    public void eggsHideInTheChosenLandscapeAtEasterAndATapPicksOne() throws Exception {
        screen = new BundledLandscapesTest.MainScreen();
        Landscape summer = screen.choose(LandscapeLoadTaskFactory.SUMMER_ID);
        LandscapeContext context = screen.host.getContext();
        setDay(context, 2027, Calendar.MARCH, 1);
        assertTrue(eggs(summer).isEmpty());

        // Easter Sunday 2027 is March 28: the window opens three days before
        setDay(context, 2027, Calendar.MARCH, 25);
        for (int i = 0; i < 300 && eggs(summer).isEmpty(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            screen.renderer.onDrawFrame(MainActivityTest.GL);
            Thread.sleep(5);
        }
        List<EggActor> eggs = eggs(summer);
        assertEquals(EggHunt.EGG_COUNT, eggs.size());
        EggActor egg = eggs.get(0);
        assertTrue(egg.isVisible());
        egg.dispatchMotion(new MouseEvent(MouseEvent.ACTION_DOWN, 0f, 0f, 0L));
        egg.dispatchMotion(new MouseEvent(MouseEvent.ACTION_UP, 0f, 0f, 0L));
        assertTrue(egg.getEgg().isPicked());
        assertFalse(egg.isVisible());

        // the day after Easter Monday the eggs are gone
        setDay(context, 2027, Calendar.MARCH, 30);
        assertTrue(eggs(summer).isEmpty());
    }
}
