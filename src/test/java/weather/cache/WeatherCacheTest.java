/*
 * Runs weather downloads through the cache and then inspects the stored records. One case uses the
 * default server; the others point the system property weather.server.url at a local HttpServer
 * that returns a fixed body and Cache-Control header. Completion callbacks arrive on the main
 * looper, so waitUntil idles it while background work goes on. tearDown clears the property and
 * stops the server, so each test starts from the default.
 */
package weather.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.lib.model.weather.core.WeatherDownloadTask;
import app.lib.model.weather.core.WeatherRequest;
import app.lib.model.weather.core.WeatherSettings;

@RunWith(RobolectricTestRunner.class)
public class WeatherCacheTest {
    /**
     * Set only by serve and stopped in tearDown.
     */
    private HttpServer faultyServer;

    @After
    public void tearDown() {
        System.clearProperty("weather.server.url");
        if (faultyServer != null) faultyServer.stop(0);
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // A 15 s deadline. Each round idles the main looper and sleeps 10 ms, and the final assert
        // fails with "timed out" instead of going on with unfinished state.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void downloadFillsTheCacheAndSavesTheRecord() throws Exception {
        WeatherCache cache = WeatherSettings.getCache();
        // No provider is named, so the server's choice decides under which provider the record is
        // stored.
        WeatherRequest request = new WeatherRequest("gn:2643743", "current", null);
        boolean[] updated = {false};
        cache.downloadWeather(request, () -> updated[0] = true);
        waitUntil(() -> updated[0]);

        // the server chose the provider; a raw id finds the record stored under the normalized one
        WeatherRequest lookup = new WeatherRequest("2643743", "current", "foreca");
        CurrentWeatherRecord record = (CurrentWeatherRecord) cache.getRecord(lookup, false);
        assertNotNull(record);
        assertTrue(record.isValid());
        // The record keeps 900 seconds as its max age.
        assertEquals(900, record.getMaxAgeSec());
        assertTrue(record.getWeather().temperature.hasValue());
        // the nowcasting that came with it is cached too
        ForecastWeatherRecord nowcasting = (ForecastWeatherRecord) cache.getRecord(new WeatherRequest("gn:2643743", "nowcasting", "foreca"), false);
        // The nowcasting record holds 8 intervals.
        assertEquals(8, nowcasting.getIntervals().size());

        File file = new File(cache.getCachePath(), WeatherCache.Companion.fileNameFor(record));
        // The file may be written after the update callback has run, so its existence is awaited
        // separately.
        waitUntil(file::exists);
        // the saved file reads back as the same record (what the cache load at start does)
        CurrentWeatherRecord saved = (CurrentWeatherRecord) CacheRecord.fromJson(
                (kotlinx.serialization.json.JsonObject) rs.lib.mp.json.JsonUtils.parse(kotlin.io.FilesKt.readText(file, kotlin.text.Charsets.UTF_8)));
        assertTrue(saved.isValid());
        assertEquals(record.getWeather().temperature.getValue(), saved.getWeather().temperature.getValue(), 0.01f);
    }

    private void serve(String body, String cacheControl) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back for the property.
        faultyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        faultyServer.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Every response carries the given Cache-Control, from which the download takes the
            // record's max age.
            exchange.getResponseHeaders().add("Cache-Control", cacheControl);
            // The length sent is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        faultyServer.start();
        System.setProperty("weather.server.url", "http://127.0.0.1:" + faultyServer.getAddress().getPort() + "/weather");
    }

    private WeatherDownloadTask download(String locationId, String requestId) throws Exception {
        // The provider is null, so it comes from the document's provider id.
        WeatherDownloadTask task = new WeatherDownloadTask(new WeatherRequest(locationId, requestId, null));
        task.start();
        waitUntil(task::isFinished);
        return task;
    }

    @Test
    public void documentWithoutUpdateTimeFailsAndMarksTheRecord() throws Exception {
        // The body has a provider and a temperature but no updateTime.
        serve("{\"weather\":{\"provider\":{\"id\":\"foreca\"},\"temperature\":{\"value\":5}}}", "max-age=900");
        WeatherDownloadTask task = download("gn:100", "current");
        assertNotNull(task.getError());
        // The failed download still leaves a record, which carries the error and reads as invalid.
        CacheRecord record = WeatherSettings.getCache().getRecord(new WeatherRequest("gn:100", "current", null), false);
        assertNotNull(record.getError());
        assertTrue(!record.isValid());
    }

    @Test
    public void maxAgeIsCappedAtOneDay() throws Exception {
        // A max-age of 500000 seconds is more than the 86400 seconds in a day.
        serve("{\"weather\":{\"updateTime\":{\"value\":\"2026-12-14T04:00:00Z\"},\"provider\":{\"id\":\"nws\"},\"intervals\":[]}}", "max-age=500000");
        WeatherDownloadTask task = download("gn:200", "forecast");
        assertNull(task.getError());
        CacheRecord record = WeatherSettings.getCache().getRecord(new WeatherRequest("gn:200", "forecast", "nws"), false);
        // The cached max age is held at 24 * 3600.
        assertEquals(24 * 3600, record.getMaxAgeSec());
    }
}
