package house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import app.weather.thunder.LandscapeContext;
import house.parts.BalconyPart;
import house.parts.SmokeHousePart;
import rs.lib.mp.json.JsonUtils;
import airport.planes.plane.PlanePart;
import airport.planes.plane.PlanesPart;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.task.Task;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.lib.gl.stage.CoreTexturesRepo;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManHeartsController;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.vehicle.StreetVehicle;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationMetadata;

/**
 * A town landscape on the main screen's GL stage: a smoking house whose windows light up at night
 * by its rooms' hours and whose balcony gets a man now and then; a car along a street lane; an
 * airport plane with its night lights; hearts rising above a man.
 */
@RunWith(RobolectricTestRunner.class)
public class TownLandscapeTest {
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    private static final long HOUR = 3600000L;

    private StageRenderer renderer;
    private LandscapeContext context;
    private TownLandscape landscape;
    private LocationInfo location;

    @After
    public void forgetTheLocation() {
        if (location != null) LocationInfos.INSTANCE.remove(location);
    }

    /** A town landscape at 21:00 at night, with its parts added by the caller before its load. */
    private void startTown(Runnable addParts) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        renderer = MainActivityTest.startGl(activity);
        LocationMetadata metadata = new LocationMetadata();
        metadata.readJson(JsonUtils.parseObject("{\"id\":\"2640729\",\"name\":\"Oxford\",\"rawId\":\"3562981/2640729\"}"));
        location = new LocationInfo(metadata);
        LocationInfos.INSTANCE.put(location);

        context = new LandscapeContext(renderer);
        context.setTimeAndPlace(21 * HOUR, new EarthPosition(51.7, 0.0));
        context.setLight(0x4a5a8c, 0x2a3350, true);
        landscape = new TownLandscape();
        landscape.init(context);
        addParts.run();
        finish(landscape.createPreloadTask());
        renderer.getStage().addChild(landscape);
        landscape.setViewport(800, 600);
        landscape.attach();
        landscape.setPlay(true);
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
    public void housesLightTheirWindowsSmokeAndAManComesOutOnTheBalcony() throws InterruptedException {
        SmokeHousePart house = new SmokeHousePart("house", 1f);
        startTown(() -> {
            house.add(new BalconyPart());
            landscape.getView().landPart.add(house);
        });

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

        landscape.detach();
        landscape.dispose();
        context.dispose();
    }

    @Test
    public void aCarDrivesAlongItsLaneAPlaneShowsNightLightsAndHeartsRiseAboveAMan() throws InterruptedException {
        PlanesPart planes = new PlanesPart("airport/planes", null);
        PlanePart plane = new PlanePart("Boing1");
        startTown(() -> {
            LandscapePart group = new LandscapePart();
            group.add(plane);
            planes.add(group);
            landscape.getView().landPart.add(planes);
        });
        StreetLife streetLife = landscape.getStreetLife();
        CarStreet street = new CarStreet();
        StreetLane lane = new StreetLane(street, 100f, 200f, 2);
        street.lanes.add(lane);
        streetLife.roads.add(street);
        streetLife.carStreetIndices = new int[]{0};

        StreetVehicle car = new StreetVehicle(streetLife, "Car", 1f) {
            {
                addHeadlight(40f, 5f);
            }

            @Override
            public void tick(long delta) {
                super.tick(delta);
                tickSpeed(delta, preferredVx, preferredAcceleration);
                tickMotion(delta);
            }
        };
        car.randomiseLocation(true);
        assertTrue(street.actors.contains(car));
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
        assertFalse(street.actors.contains(car));

        assertTrue(plane.isBoing());
        assertTrue(plane.getActor().getParent() == planes.getContainer());
        DisplayContainer planeDob = (DisplayContainer) plane.getActor().content;
        assertTrue(planeDob.getChildByNameOrNull("closeWingLight_mc").isVisible());
        assertTrue(planeDob.getChildByNameOrNull("cabinLight_mc").isVisible());
        context.setLight(0xffffff, 0xffffff, false);
        assertFalse(planeDob.getChildByNameOrNull("cabinLight_mc").isVisible());

        finish(CoreTexturesRepo.get(renderer).getAlroVioTask());
        Man man = streetLife.getMenController().randomise(ClassicManFactory.ADULT);
        streetLife.addActor(man);
        ManHeartsController hearts = new ManHeartsController(man);
        hearts.start();
        assertEquals(1, countHearts(man));
        hearts.tick(1600);
        assertEquals(2, countHearts(man));
        for (int i = 0; i < 10; i++) hearts.tick(100);
        for (int i = 0; i < 20; i++) hearts.tick(1000);
        // Hearts rise, fade out 40 to 60 units above the start and go; one is born every 1.5 s.
        assertTrue(countHearts(man) <= 2);

        landscape.detach();
        landscape.dispose();
        context.dispose();
    }

    private static int countHearts(Man man) {
        int n = 0;
        for (DisplayObject child : man.getContainer().getChildren()) {
            if (child instanceof Sprite) n++;
        }
        return n;
    }

    private static void assertLit(boolean lit, DisplayContainer house, String window) {
        float[] ct = house.getChildByNameOrNull(window).getColorTransform();
        // A lit window is painted flat in the window light: no multiplier, the light's colour added.
        boolean flat = ct[0] == 0f && ct[4] == ((House.WINDOW_LIGHT >> 16) & 255) / 255f;
        assertEquals(window, lit, flat);
    }
}
