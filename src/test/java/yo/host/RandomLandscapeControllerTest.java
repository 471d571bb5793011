/*
 * Tests the random landscape rotation: which landscape is current, which one waits as next,
 * whether the current one was seen, and the switch time, all kept as one JSON object under
 * LandscapeHost2.KEY in the preference store. Some tests take the controller from the running
 * HostApp once its model has loaded. Others seed the saved JSON first and then start a fresh
 * LandscapeHost2, to see how start() acts on that state. The organizer and worker tests point the
 * landscape server at a temporary folder through the "landscape.server.dir" property and write
 * landscape files into it.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static weather.cache.WeatherCacheTest.waitUntil;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import kotlinx.serialization.json.Json;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.time.TimeUtil;
import yo.host.model.options.PreferenceStore;
import yo.host.startup.ShowcaseStore;
import yo.host.ui.landscape.BundledLandscapesTest;
import yo.host.work.WeatherDownloadManagerTest;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeServer;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeViewTest;

@RunWith(RobolectricTestRunner.class)
public class RandomLandscapeControllerTest {
    /**
     * A fresh folder per test, deleted afterwards, that serves as the landscape server's
     * directory.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void seeingTheFirstLandscapeStartsThePrefetchAndANextOneWaitsForTheSwitchTime() throws Exception {
        HostApp host = HostApp.geti();
        // The controller and its saved state are only settled once the model load has finished, so
        // the test waits for it first.
        waitUntil(host::isModelLoaded);
        RandomLandscapeController controller = host.getLandscapeHost2().getRandomController();

        // Seeing the current landscape is what starts the prefetch: it schedules the unique work
        // checked below.
        assertEquals("http://landscape.example/l/2469", controller.seeCurrent());
        // The unique work name ties the check to the prefetch worker alone; exactly one entry
        // shows that seeing scheduled it once.
        List<WorkInfo> works = WorkManager.getInstance(host.getContext())
                .getWorkInfosForUniqueWork("random_landscape_download").get();
        assertEquals(1, works.size());
        // Scheduled; on a busy machine the worker may already run.
        assertFalse(works.get(0).getState().isFinished());

        // A downloaded next landscape arrives while the current one was already seen, so it is
        // kept as next and not switched in.
        controller.onNextReady("http://landscape.example/l/100");
        // Seen today; the switch waits for the next local midnight.
        assertEquals("http://landscape.example/l/2469", controller.getCurrentId());
        assertFalse(controller.isSwitchDue());
        // The next id is written to the preference store at once, so it survives a restart before
        // the switch time.
        JSONObject saved = new JSONObject(PreferenceStore.getString(LandscapeHost2.KEY));
        assertEquals("http://landscape.example/l/100", saved.getJSONObject("next").getString("id"));
    }

    @Test
    public void theRandomLandscapeChosenInTheOrganizerShowsOnTheMainScreenAndIsSeen() throws Exception {
        // The folder name becomes the landscape id, so folder "2469" answers for the random
        // landscape id the server reports.
        System.setProperty("landscape.server.dir", dir.getRoot().getPath());
        File folder = dir.newFolder("2469");
        // A minimal manifest with a name and a 64 by 48 size; the name is checked through
        // LandscapeInfoCollection below.
        Files.write(new File(folder, "landscape.ywlj").toPath(), "{\"name\":\"Field\",\"width\":64,\"height\":48}".getBytes(StandardCharsets.UTF_8));
        PhotoLandscapeViewTest.image(folder, "photo.jpg", false, Color.GREEN);
        PhotoLandscapeViewTest.image(folder, "mask.png", true, Color.WHITE);
        BundledLandscapesTest.MainScreen screen = new BundledLandscapesTest.MainScreen();
        try {
            // the organizer's "Random landscape" card: the first random landscape opens from the landscape server
            assertEquals("http://landscape.example/l/2469", screen.choose(Landscapes.RANDOM_ID).info.getId());
            assertEquals("Field", LandscapeInfoCollection.get("http://landscape.example/l/2469").getManifest().getName());
            // seen: its switch time and the next one's download go from here
            assertTrue(HostApp.geti().getLandscapeHost2().getRandomController().getCurrentSeen());
        } finally {
            // Resetting in finally keeps the main screen's choice from leaking into later tests,
            // even when an assertion fails.
            screen.reset();
        }
    }

    @Test
    public void aDueSwitchOnStartMovesToTheNextAndKeepsSevenInHistory() throws Exception {
        // Seeded state: "a" is current and seen, "b" is waiting, the counter is 4, and the history
        // is already full with h1 to h7.
        JSONObject state = new JSONObject();
        state.put("current", new JSONObject().put("id", "a").put("seen", true));
        state.put("next", new JSONObject().put("id", "b"));
        state.put("counter", 4);
        // One minute in the past in local time, so the switch is already due when start() runs.
        state.put("switchLocalTime", TimeUtil.serialize(TimeUtil.localTimeMs() - 60_000L));
        JSONArray history = new JSONArray();
        for (int i = 1; i <= 7; i++) {
            history.put(new JSONObject().put("id", "h" + i));
        }
        state.put("history", history);
        PreferenceStore.putString(LandscapeHost2.KEY, state.toString());

        LandscapeHost2 owner = new LandscapeHost2();
        owner.start();
        RandomLandscapeController controller = owner.getRandomController();
        // Start switched: "b" became current and unseen, the next slot emptied, and the counter
        // went from 4 to 5.
        assertEquals("b", controller.getCurrentId());
        assertFalse(controller.getCurrentSeen());
        assertEquals(null, controller.getNextId());
        assertEquals(5, controller.getCounter());
        // "a" was appended and the oldest entry h1 dropped, so the history stays at seven: h2 to
        // h7, then "a".
        assertEquals(7, controller.getHistory().size());
        assertEquals("h2", controller.getHistory().get(0));
        assertEquals("a", controller.getHistory().get(6));
        // The switched state is saved right away, not only in memory.
        assertTrue(new JSONObject(PreferenceStore.getString(LandscapeHost2.KEY)).getJSONObject("current").getString("id").equals("b"));
    }

    @Test
    public void aSwitchedInLandscapeFirstSeenAfterItsSwitchTimeStaysForAPeriod() throws Exception {
        JSONObject state = new JSONObject();
        // "b" was switched in but never seen, and its switch time has already passed.
        state.put("current", new JSONObject().put("id", "b").put("seen", false));
        state.put("next", new JSONObject().put("id", "c"));
        state.put("switchLocalTime", TimeUtil.serialize(TimeUtil.localTimeMs() - 60_000L));
        PreferenceStore.putString(LandscapeHost2.KEY, state.toString());

        LandscapeHost2 owner = new LandscapeHost2();
        owner.start();
        RandomLandscapeController controller = owner.getRandomController();
        // Start did not move on to "c" because "b" was not seen yet; seeing it now starts a fresh
        // period, so no switch is due.
        assertEquals("b", controller.seeCurrent());
        assertEquals("b", controller.getCurrentId());
        assertFalse(controller.isSwitchDue());
    }

    @Test
    public void theWorkerFetchesAShowcaseLandscapeThatWasNotShownLately() throws Exception {
        System.setProperty("landscape.server.dir", dir.getRoot().getPath());
        // Builds the showcase listing {"id":"a"},{"id":"b"},{"id":"c"}; the comma goes only before
        // the second and later entries.
        StringBuilder listing = new StringBuilder();
        for (String name : new String[]{"a", "b", "c"}) {
            File folder = dir.newFolder(name);
            Files.write(new File(folder, "landscape.ywlj").toPath(), ("{\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
            listing.append(listing.length() == 0 ? "" : ",").append("{\"id\":\"").append(name).append("\"}");
        }
        HostApp host = HostApp.geti();
        waitUntil(host::isModelLoaded);
        // One showcase group holding the three landscapes; the worker picks its candidates from
        // here.
        ShowcaseStore.INSTANCE.save(Json.Default.parseToJsonElement("{\"groups\":[{\"id\":1,\"landscapes\":[" + listing + "]}]}"));
        RandomLandscapeController controller = host.getLandscapeHost2().getRandomController();
        // "a" and "b" count as shown lately, which leaves "c" as the only landscape the worker may
        // pick.
        controller.getHistory().add(LandscapeServer.INSTANCE.getLandscapeUrl("a"));
        controller.getHistory().add(LandscapeServer.INSTANCE.getLandscapeUrl("b"));

        WeatherDownloadManagerTest.connectNetwork();
        // A delay of 0 runs the worker at once instead of waiting for the switch time.
        controller.scheduleNextDownloadWorker(0);
        String c = LandscapeServer.INSTANCE.getLandscapeUrl("c");
        // The worker hands its result back to the controller as the next id; waiting on that shows
        // the download finished.
        waitUntil(() -> c.equals(controller.getNextId()));
        assertEquals("c", LandscapeInfoCollection.get(c).getManifest().getName());
    }
}
