package house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.actor.Actor;
import app.weather.thunder.LandscapeContext;
import house.parts.AtticHousePart;
import house.parts.LivingHousePart;
import house.parts.SmallHousePart;
import house.parts.SmokeHousePart;
import house.parts.StreetPart;
import house.parts.TwoRoomHousePart;
import airport.planes.plane.PlanePart;
import airport.planes.plane.PlanesPart;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayUtils;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.task.Task;
import yo.activity.MainFragment;
import yo.app.R;
import yo.app.scene.MainScreenTest;
import yo.lib.gl.stage.AppGlSurfaceView;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManHeartsController;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.vehicle.StreetVehicle;
import yo.host.ui.landscape.BundledLandscapesTest;

/**
 * The town chosen in the organizer and shown on the main screen: a smoking house whose windows
 * light up at night by its rooms' hours and whose balcony gets a man now and then; a car along
 * the street's lane; hearts rising above a man on the street; and an airport plane (placed by
 * this test: no landscape places planes) with its night lights.
 */
@RunWith(RobolectricTestRunner.class)
public class TownLandscapeTest {
    private static final long HOUR = 3600000L;

    private BundledLandscapesTest.MainScreen screen;
    private LandscapeContext context;
    private TownLandscape landscape;

    @After
    public void resetHome() {
        if (screen != null) screen.reset();
    }

    /** The town chosen by the user, at 21:00 at night. */
    private void startTown() throws Exception {
        screen = new BundledLandscapesTest.MainScreen();
        landscape = (TownLandscape) screen.choose(TownLandscape.ID);
        context = screen.host.getContext();
        context.setTimeAndPlace(21 * HOUR, new EarthPosition(51.7, 0.0));
    }

    private <T extends LandscapePart> T part(Class<T> type) {
        for (LandscapePart p : landscape.getView().landPart.children) {
            if (type.isInstance(p)) return type.cast(p);
        }
        throw new AssertionError(type.getName());
    }

    private static void finish(Task task) throws InterruptedException {
        if (!task.isStarted()) task.start();
        // The library files are parsed on a worker thread.
        for (int i = 0; i < 1000 && !task.isFinished(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
    }

    @Test
    public void housesLightTheirWindowsSmokeAndAManComesOutOnTheBalcony() throws Exception {
        startTown();
        SmokeHousePart house = part(SmokeHousePart.class);

        // 21:00 at night: the living rooms (up to 22-23.5) are lit, the bedroom (asleep from 19-19.5) is not.
        DisplayContainer dob = (DisplayContainer) house.dob;
        assertLit(true, dob, "w1");
        assertLit(true, dob, "w4");
        assertLit(false, dob, "w5");
        context.setTimeAndPlace(23 * HOUR + 50 * 60000L, new EarthPosition(51.7, 0.0));
        assertLit(false, dob, "w1");

        // The bedroom's door swings open 80 degrees about its left edge (axis 1).
        house.door.open();
        for (long t = 100; t <= 1000; t += 100) context.ticker.tick(t);
        assertEquals(Math.cos(Math.toRadians(80)), house.door.getDob().getScaleX(), 0.01);
        assertEquals(0f, house.door.getDob().getPivotX(), 0f);

        HouseSmokePart smoke = (HouseSmokePart) house.children.get(0);
        assertNotNull(smoke.getSmoke());
        assertTrue(smoke.getSmoke().getParent() == dob.getChildByNameOrNull("smoke"));
        assertFalse(smoke.getSmoke().getChildren().isEmpty());

        landscape.specialEvent("r");
        Man man = (Man) dob.getChildAt(0);
        assertEquals("Profile", man.getManBody().getCurrentArmature().name);
        assertNotNull(man.getManBody().getCurrentArmature().findBone("Head").display.getChildByNameOrNull("skin"));
        long t = 1000;
        context.ticker.tick(t);
        boolean stood = false;
        for (int i = 0; i < 250 && !man.isDisposed(); i++) {
            t += 100;
            context.ticker.tick(t);
            if (!man.isDisposed() && "Front".equals(man.getManBody().getCurrentArmature().name)) stood = true;
        }
        assertTrue(stood);
        assertTrue(man.isDisposed());
        assertFalse(dob.getChildren().contains(man));

    }

    @Test
    public void aCarDrivesAlongItsLaneAPlaneShowsNightLightsAndHeartsRiseAboveAMan() throws Exception {
        startTown();
        StreetPart street = part(StreetPart.class);
        StreetVehicle car = street.spawnCar();
        StreetLane lane = car.lane;
        assertTrue(lane.street.actors.contains(car));
        assertTrue(car.getWorldZ() >= 100f && car.getWorldZ() <= 200f);
        assertEquals(car.getLeftBorderX(), car.getScreenX(), 0.01f);
        assertTrue(car.getChildByNameOrNull("head_light").isVisible());
        long t = 1000;
        context.ticker.tick(t);
        float startX = car.getScreenX();
        context.ticker.tick(t += 500);
        assertTrue(car.getScreenX() > startX);
        for (int i = 0; i < 2000 && !car.isDisposed(); i++) {
            context.ticker.tick(t += 100);
        }
        assertTrue(car.isDisposed());
        assertFalse(lane.street.actors.contains(car));
        assertFalse(landscape.getStreetLife().getActors().contains(car));

        PlanesPart planes = new PlanesPart("airport/planes", null);
        landscape.getView().landPart.add(planes);
        finish(planes.requestCompositePreloadTask());
        PlanePart plane = new PlanePart("Boing1");
        LandscapePart group = new LandscapePart();
        group.add(plane);
        planes.add(group);
        assertTrue(plane.isBoing());
        assertTrue(plane.getActor().getParent() == planes.getContainer());
        DisplayContainer planeDob = (DisplayContainer) plane.getActor().content;
        assertTrue(planeDob.getChildByNameOrNull("closeWingLight_mc").isVisible());
        assertTrue(planeDob.getChildByNameOrNull("cabinLight_mc").isVisible());
        context.setTimeAndPlace(12 * HOUR, new EarthPosition(51.7, 0.0));
        assertFalse(planeDob.getChildByNameOrNull("cabinLight_mc").isVisible());
        // a plane taken out of its group leaves the planes' container
        group.remove(plane);
        assertTrue(plane.getActor().getParent() == null);

        // the man on the street has hearts rising above him
        Man man = street.getMan();
        ManHeartsController hearts = street.getHearts();
        assertTrue(countHearts(man) >= 1);
        List<DisplayObject> before = new ArrayList<>(man.getContainer().getChildren());
        hearts.tick(1600);
        assertTrue(man.getContainer().getChildren().stream().anyMatch(d -> d instanceof Sprite && !before.contains(d)));
        for (int i = 0; i < 10; i++) hearts.tick(100);
        for (int i = 0; i < 20; i++) hearts.tick(1000);
        // Hearts rise, fade out 40 to 60 units above the start and go; one is born every 1.5 s.
        assertTrue(countHearts(man) <= 2);
    }

    @Test
    public void fillsTheScreenAtTheLandsScaleAndPansAndZooms() throws Exception {
        startTown();
        LandscapeView view = landscape.getView();
        // the manifest's land, 900 x 675 vector units, covers the 800 x 600 screen
        assertEquals(1200, view.getWidth());
        assertEquals(900, view.getHeight());
        DisplayObject land = view.landPart.dob;
        assertTrue(land.getX() <= 0 && land.getX() + 1200 * land.getScale() >= 800);
        assertTrue(land.getY() <= 0 && land.getY() + 900 * land.getScale() >= 600);

        AppGlSurfaceView glView = ((MainFragment) screen.activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getController().getGlViewHolder().glView;
        float zoom = view.getZoom();
        MainScreenTest.touch(glView, MotionEvent.ACTION_DOWN, 350, 300);
        MainScreenTest.touch(glView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 350, 300, 450, 300);
        MainScreenTest.touch(glView, MotionEvent.ACTION_MOVE, 250, 300, 550, 300);
        MainScreenTest.touch(glView, MotionEvent.ACTION_MOVE, 100, 300, 700, 300);
        MainScreenTest.touch(glView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 700, 300);
        MainScreenTest.touch(glView, MotionEvent.ACTION_UP, 100, 300);
        assertTrue(view.getZoom() + " from " + zoom, view.getZoom() > zoom * 1.5f);
        assertEquals(view.getZoom(), land.getScale(), 0.001f);

        float panX = view.getTransform().getPan().x;
        MainScreenTest.touch(glView, MotionEvent.ACTION_DOWN, 300, 300);
        for (int i = 1; i <= 4; i++) MainScreenTest.touch(glView, MotionEvent.ACTION_MOVE, 300 + 150 * i / 4f, 300 + 10 * i / 4f);
        MainScreenTest.touch(glView, MotionEvent.ACTION_UP, 450, 310);
        assertEquals(panX + 150, view.getTransform().getPan().x, 1f);
    }

    @Test
    public void carsDriveAndAManStandsOnTheStreetAtItsScale() throws Exception {
        startTown();
        LandscapeView view = landscape.getView();
        StreetPart street = part(StreetPart.class);
        StreetVehicle car = street.spawnCar();
        // the man comes once the core library (his hearts) is loaded
        for (int i = 0; i < 500 && street.getMan() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        Man man = street.getMan();
        // both on the ground below the horizon, drawn near the land's scale (the lanes are 100 to 200 deep)
        for (Actor actor : new Actor[]{car, man}) {
            assertTrue(actor.name + " y " + actor.getY(), actor.getY() > view.getSkyHorizonLevel() && actor.getY() < view.getHeight());
            assertTrue(actor.name + " scale " + actor.getZScale(), actor.getZScale() >= 0.75f && actor.getZScale() <= 1.5f);
        }
        // the man (150 deep) at the land's own scale, in front of the houses on the street's far side
        assertEquals(1f, man.getZScale(), 0.001f);
        DisplayObject wall = ((DisplayContainer) part(SmokeHousePart.class).dob).getChildByNameOrNull("wall");
        Point houseFoot = wall.localToGlobal(new Point(0, DisplayUtils.getHeight(wall)), new Point());
        assertTrue(man.localToGlobal(new Point(0, 0), new Point()).y > houseFoot.y);
        // the car drives along its lane
        float y = car.getY();
        context.ticker.tick(1000);
        context.ticker.tick(3000);
        assertTrue(car.getScreenX() > 0);
        assertEquals(y, car.getY(), 0.01f);
    }

    @Test
    public void theFourOtherHousesStandOnScreenAndLightTheirWindowsAtTheirHours() throws Exception {
        startTown();
        DisplayContainer living = (DisplayContainer) part(LivingHousePart.class).dob;
        DisplayContainer small = (DisplayContainer) part(SmallHousePart.class).dob;
        DisplayContainer attic = (DisplayContainer) part(AtticHousePart.class).dob;
        DisplayContainer twoRoom = (DisplayContainer) part(TwoRoomHousePart.class).dob;
        for (DisplayContainer house : new DisplayContainer[]{living, small, attic, twoRoom}) {
            DisplayObject wall = house.getChildByNameOrNull("wall");
            Point topLeft = wall.localToGlobal(new Point(0, 0), new Point());
            Point bottomRight = wall.localToGlobal(new Point(DisplayUtils.computeWidth(wall), DisplayUtils.getHeight(wall)), new Point());
            assertTrue(house.name + " " + topLeft + " " + bottomRight, topLeft.x >= 0 && topLeft.y >= 0 && bottomRight.x <= 800 && bottomRight.y <= 600);
        }
        // 21:00: the living rooms are up, the living house's kitchen (asleep from 19-19.5) and the attic's empty room are dark
        assertLit(true, living, "w1");
        assertLit(false, living, "w7");
        assertLit(false, attic, "w4");
        assertLit(true, twoRoom, "w1");
        // 23:50: the living rooms sleep; the attic rooms (up to 0-1.5) and the small house's bedroom (to 1-1.5) are lit
        context.setTimeAndPlace(23 * HOUR + 50 * 60000L, new EarthPosition(51.7, 0.0));
        assertLit(false, small, "w1");
        assertLit(true, small, "w3");
        assertLit(true, attic, "w1");
        assertLit(false, twoRoom, "w1");
    }

    @Test
    public void windowsLightAtNightByTheTownsOwnSunNoneByDayAndTheSmokingHousesShowOnItsWall() throws Exception {
        startTown();
        // 21:00 in January at 51.7 N, the sun down there: some windows are lit, at noon none
        List<DisplayContainer> houses = new ArrayList<>();
        for (LandscapePart p : landscape.getView().landPart.children) {
            if (p instanceof yo.lib.gl.town.house.SimpleHousePart) houses.add((DisplayContainer) p.dob);
        }
        assertEquals(5, houses.size());
        assertTrue(countLit(houses) > 0);
        context.setTimeAndPlace(12 * HOUR, new EarthPosition(51.7, 0.0));
        assertEquals(0, countLit(houses));
        // the smoking house's windows and door are drawn in another colour (atlas square) than its wall
        DisplayContainer smoking = (DisplayContainer) part(SmokeHousePart.class).dob;
        float wall = ((Sprite) smoking.getChildByNameOrNull("wall")).getSubTexture().getX();
        for (String name : new String[]{"w1", "door"}) {
            assertTrue(name, ((Sprite) smoking.getChildByNameOrNull(name)).getSubTexture().getX() != wall);
        }
    }

    @Test
    public void theAtticsBedroomGoesToSleepBetween23And1() throws Exception {
        startTown();
        float sleep = part(AtticHousePart.class).door.room.sleepTime;
        assertTrue("sleeps at " + sleep, sleep >= 23 && sleep < 24 || sleep >= 0 && sleep <= 1);
    }

    private static int countLit(List<DisplayContainer> houses) {
        int n = 0;
        for (DisplayContainer house : houses) {
            for (DisplayObject child : house.getChildren()) {
                if (isLit(child)) n++;
            }
        }
        return n;
    }

    private static int countHearts(Man man) {
        int n = 0;
        for (DisplayObject child : man.getContainer().getChildren()) {
            if (child instanceof Sprite) n++;
        }
        return n;
    }

    private static void assertLit(boolean lit, DisplayContainer house, String window) {
        assertEquals(window, lit, isLit(house.getChildByNameOrNull(window)));
    }

    private static boolean isLit(DisplayObject window) {
        float[] ct = window.getColorTransform();
        // A lit window is painted flat in the window light: no multiplier, the light's colour added.
        return ct[0] == 0f && ct[4] == ((House.WINDOW_LIGHT >> 16) & 255) / 255f;
    }
}
