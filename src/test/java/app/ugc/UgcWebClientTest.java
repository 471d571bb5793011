/*
 * Tests UgcWebClient's weather reports and OkHttpUtil.openStream against a LocalUgcServer, and
 * sets the ugc.server.url system property to that server's URL. postWeather reports its outcome
 * only through the onResult callback, so the post helper collects results while it idles the main
 * looper. The system property and the NetworkAccess block rule are process-wide, so tearDown
 * resets both as well as stopping the server.
 */
package app.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.net.OkHttpUtil;
import kotlin.Unit;
import rs.lib.mp.net.NetworkAccess;

@RunWith(RobolectricTestRunner.class)
public class UgcWebClientTest {
    private LocalUgcServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalUgcServer();
        System.setProperty("ugc.server.url", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("ugc.server.url");
        NetworkAccess.setBlockRule(null);
    }

    /**
     * Builds a new client for each call and waits up to 500 rounds of 10 ms for the first result;
     * an empty list means no result arrived in time.
     */
    private static List<Boolean> post(Map<String, String> fields) throws Exception {
        UgcWebClient client = new UgcWebClient();
        List<Boolean> results = new ArrayList<>();
        client.setOnResult(ok -> {
            results.add(ok);
            return Unit.INSTANCE;
        });
        client.postWeather(fields);
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results;
    }

    @Test
    public void aReportReachesTheServerAndIsConfirmed() throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("locationId", "2643743");
        fields.put("sky", "clear");
        fields.put("temperature", "21");
        assertEquals(List.of(true), post(fields));
        // The server keeps the reports it accepted, so the sky field can be checked on its side.
        assertEquals("clear", server.getReports().get(0).get("sky"));

        // The reports read back over a plain GET stream
        InputStream in = OkHttpUtil.openStream(Uri.parse(server.url() + "api/weather/reports"));
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // The response body serves as the failure message, so a mismatch shows what actually came
        // back.
        assertTrue(text, text.contains("\"temperature\":\"21\""));
    }

    @Test
    public void aRefusedReportIsAFailure() throws Exception {
        // An empty field map is refused: the callback gets false and the server stores nothing.
        assertEquals(List.of(false), post(new HashMap<>()));
        assertEquals(0, server.getReports().size());
    }

    @Test
    public void aStreamIsNullForAnErrorStatusOrABlockedNetwork() {
        // An error status for an unknown path yields null rather than an exception.
        assertNull(OkHttpUtil.openStream(Uri.parse(server.url() + "missing")));
        // A block rule that returns true makes openStream give null even for a path that otherwise
        // succeeds.
        NetworkAccess.setBlockRule(() -> true);
        assertNull(OkHttpUtil.openStream(Uri.parse(server.url() + "api/weather/reports")));
    }
}
