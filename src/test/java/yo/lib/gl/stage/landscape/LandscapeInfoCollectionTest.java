/*
 * Checks the landscape info collection and manifest parsing on a Robolectric host. The collection
 * test starts the main activity, waits until the host's model is loaded and flushes the main
 * looper. That way the shared collection singleton has settled before a listener on its onChange
 * records each DeltaEvent's delta, and puts only surface when apply is called. The manifest tests
 * parse JSON from byte streams with loadJson, write the result with serializeToString and read it
 * into a fresh manifest with deserialize, so any field the writer drops shows up as a changed
 * value.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.host.HostApp;

@RunWith(RobolectricTestRunner.class)
public class LandscapeInfoCollectionTest {

    /** After the host's start, infos put between two applies reach listeners as one delta. */
    @Test
    public void announcesOneDeltaPerBatch() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.idleUntilModelLoaded(HostApp.getInstance());
        ShadowLooper.idleMainLooper();
        // what earlier work left pending goes out first
        LandscapeInfoCollection.apply();
        List<LandscapeInfoCollectionDelta> deltas = new ArrayList<>();
        // The listener casts every event to DeltaEvent and its delta to
        // LandscapeInfoCollectionDelta; an event of another kind would fail the test with a
        // ClassCastException.
        EventListener<Event> listener = e -> deltas.add((LandscapeInfoCollectionDelta) ((DeltaEvent) e).delta);
        LandscapeInfoCollection.INSTANCE.getOnChange().add(listener);

        LandscapeInfoCollection.put(new LandscapeInfo("file:///data/a"));
        LandscapeInfoCollection.put(new LandscapeInfo("file:///data/b"));
        LandscapeInfoCollection.apply();
        // The second apply in a row has nothing pending and must announce nothing; the expected
        // size of 2 rather than 3 below depends on it.
        LandscapeInfoCollection.apply();
        LandscapeInfoCollection.put(new LandscapeInfo("file:///data/c"));
        LandscapeInfoCollection.apply();
        // Removed before the assertions because the collection is a shared INSTANCE, so that
        // nothing after this point can add to the list.
        LandscapeInfoCollection.INSTANCE.getOnChange().remove(listener);

        assertEquals(2, deltas.size());
        // Comparing keySet as a List checks order too: the first delta must hold the two ids in
        // the order they were put.
        assertEquals(List.of("file:///data/a", "file:///data/b"), new ArrayList<>(deltas.get(0).getDeltas().keySet()));
        assertEquals(List.of("file:///data/c"), new ArrayList<>(deltas.get(1).getDeltas().keySet()));
    }

    /** A manifest written to text reads back with its name, version and view geometry. */
    @Test
    public void manifestRoundTrips() {
        LandscapeManifest manifest = LandscapeManifest.loadJson(new ByteArrayInputStream(
                "{\"name\":\"Bay\",\"version\":4,\"width\":1000,\"height\":750,\"horizonLevel\":420}".getBytes(StandardCharsets.UTF_8)));
        LandscapeManifest copy = new LandscapeManifest();
        // The copy is read only from the serialized text, so the checks below fail if
        // serializeToString leaves out name, version or horizon level.
        copy.deserialize(manifest.serializeToString());

        assertEquals("Bay", copy.getName());
        assertEquals(4, copy.getVersion());
        assertEquals(420, copy.getDefaultView().getHorizonLevel());

        // an empty "water" in the default view is a water of its own; in another view it is the default view's
        LandscapeManifest water = LandscapeManifest.loadJson(new ByteArrayInputStream(
                "{\"name\":\"Lake\",\"water\":{},\"views\":[{\"id\":\"night\",\"water\":{}}]}".getBytes(StandardCharsets.UTF_8)));
        assertNotNull(water.getDefaultView().getWater());
        // The night view sits at index 1 of getViews(); assertSame requires it to share the very
        // water object of the default view, not an equal copy.
        assertSame(water.getDefaultView().getWater(), water.getViews().get(1).getWater());
    }

    /** A manifest that disallows pan-down still disallows it once written and read back. */
    @Test
    public void panDownDisallowedRoundTrips() {
        LandscapeManifest manifest = LandscapeManifest.loadJson(new ByteArrayInputStream(
                "{\"name\":\"Cliff\",\"panDown\":false}".getBytes(StandardCharsets.UTF_8)));
        LandscapeManifest copy = new LandscapeManifest();
        copy.deserialize(manifest.serializeToString());

        // The flag is read straight from the isPanDownAllowed field of the copy.
        assertFalse(copy.isPanDownAllowed);
    }

    /** An orientation block without an undisclosed size is left out; the rest of the manifest reads. */
    @Test
    public void orientationWithoutSizeIsLeftOut() {
        LandscapeManifest manifest = LandscapeManifest.loadJson(new ByteArrayInputStream(
                ("{\"name\":\"Hill\",\"portrait\":{\"pivot\":{\"x\":10,\"y\":20}},"
                        + "\"landscape\":{\"pivot\":{\"x\":5,\"y\":6},\"undisclosedSize\":{\"width\":800,\"height\":600}}}")
                        .getBytes(StandardCharsets.UTF_8)));

        assertEquals("Hill", manifest.getName());
        // In this test orientation 1 is the portrait block, which has only a pivot, and 2 is the
        // landscape block, which also has an undisclosedSize of 800 by 600.
        assertNull(manifest.getOrientationInfo(1));
        assertNotNull(manifest.getOrientationInfo(2));
    }
}
