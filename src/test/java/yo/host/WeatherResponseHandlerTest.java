/*
 * Serves one fixed weather response from a loopback HTTP server whose serverTime runs 47 minutes
 * ahead, and points the app at it through "weather.server.url". A WeatherLoadTask for the home
 * location then reads that time, and the test checks the GMT correction it derives in both the
 * clock and the saved options. tearDown clears the property, resets the correction and stops the
 * server, so later tests start from the default clock.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static weather.cache.WeatherCacheTest.waitUntil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.lib.model.weather.core.WeatherRequest;
import lib.mp.weather.server.load.WeatherLoadTask;
import rs.lib.mp.time.Clock;
import yo.host.config.general.GeneralOptions;

@RunWith(RobolectricTestRunner.class)
public class WeatherResponseHandlerTest {
    private HttpServer server;

    @After
    public void tearDown() {
        System.clearProperty("weather.server.url");
        Clock.setGmtCorrection(0);
        if (server != null) server.stop(0);
    }

    @Test
    public void serverClockAheadGivesACorrectionRoundedToHalfHours() throws Exception {
        // 47 minutes ahead in half-hour steps: 30 is 17 minutes away and 60 only 13, so the
        // expected correction is 60.
        String serverTime = Clock.formatTime(System.currentTimeMillis() + 47 * 60_000L);
        String body = "{\"serverTime\":\"" + serverTime + "\",\"weather\":{\"updateTime\":{\"value\":\"" + serverTime
                + "\"},\"provider\":{\"id\":\"foreca\"},\"temperature\":{\"value\":3}}}";
        // Port 0 lets the system pick a free port; the real port is read back when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Cache-Control", "max-age=600");
            // The body length is sent up front, so the response goes out with a fixed length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("weather.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/weather");

        HostApp host = HostApp.geti();
        waitUntil(host::isModelLoaded);
        // A "current" request for the resolved home id.
        WeatherLoadTask task = new WeatherLoadTask(new WeatherRequest(host.getModel().getLandscapeModel().getResolvedHomeId(), "current", null));
        task.start();
        // The correction is only applied after the response is handled, so the task must finish
        // before the checks.
        waitUntil(task::isFinished);
        // 47 minutes round to one hour, kept in the clock and in the saved options
        assertEquals(60, Clock.getGmtCorrection());
        assertEquals(60, GeneralOptions.getGmtCorrection());
    }
}
