/*
 * Registers a location whose metadata lists three landscape ids and puts two of them in
 * LandscapeInfoCollection with opposite notified flags. It then checks that only the registered,
 * not-yet-notified id is offered, that marking all of them notified empties the result, and that a
 * null location id gives an empty array rather than null. Both registries are process-wide state
 * that this test fills.
 */
package yo.lib.model;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.json.JsonUtils;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationMetadata;

@RunWith(RobolectricTestRunner.class)
public class LocationLandscapeUtilTest {

    @Test
    public void onlyKnownUnnotifiedLandscapesOfTheLocationAreOfferedUntilMarked() {
        LocationMetadata metadata = new LocationMetadata();
        metadata.readJson(JsonUtils.parseObject("{\"id\":\"2643743\",\"name\":\"London\",\"landscapes\":["
                + "{\"id\":\"http://landscape.example/l/10\"},{\"id\":\"http://landscape.example/l/11\"},"
                + "{\"id\":\"http://landscape.example/l/12\"}]}"));
        // The util is given only the id string, so the location's landscape list is put in this
        // registry first.
        LocationInfos.INSTANCE.put(new LocationInfo(metadata));
        LandscapeInfo fresh = new LandscapeInfo("http://landscape.example/l/10");
        fresh.setNotified(false);
        LandscapeInfoCollection.put(fresh);
        LandscapeInfo seen = new LandscapeInfo("http://landscape.example/l/11");
        seen.setNotified(true);
        LandscapeInfoCollection.put(seen);
        // l/12 is not in the collection: skipped.

        String id = metadata.getId();
        assertArrayEquals(new String[]{"http://landscape.example/l/10"}, LocationLandscapeUtil.findLandscapesToNotifyAbout(id));
        LocationLandscapeUtil.markAllLandscapesNotified(id);
        // l/10 is no longer offered, so the marking set the notified flag on the collection's
        // entry for it.
        assertArrayEquals(new String[0], LocationLandscapeUtil.findLandscapesToNotifyAbout(id));
        assertArrayEquals(new String[0], LocationLandscapeUtil.findLandscapesToNotifyAbout(null));
    }
}
