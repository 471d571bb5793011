/*
 * Checks how TimelineBuilder turns a product's TimesData, a list of timestamps plus an index of
 * the current one, into forecast frames. The times helper builds evenly spaced timestamps from a
 * fixed midnight and strips the trailing "Z", which is the form the test puts into TimesData.
 */
package app.weather.radar.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import rs.lib.mp.time.Clock;
import rs.weather.radar.foreca.model.CapabilitiesData;
import rs.weather.radar.foreca.model.ImageData;
import rs.weather.radar.foreca.model.TimesData;

public class TimelineBuilderTest {
    private static List<String> times(int count, int stepMin) {
        List<String> list = new ArrayList<>();
        long t0 = Clock.parseTime("2026-12-14T00:00:00");
        for (int i = 0; i < count; i++) {
            list.add(Clock.formatTime(t0 + i * stepMin * 60_000L).replace("Z", ""));
        }
        return list;
    }

    @Test
    public void standardProductShowsTwoFramesBeforeNowAndFourAfter() {
        CapabilitiesData data = new CapabilitiesData();
        // Ten hourly times from 00:00 with current index 5: the frames run from index 3 to 9, two
        // before the current one and four after, so there are 7 frames from 03:00 to 09:00.
        data.putImageData("precip", new ImageData(new TimesData(5, times(10, 60))));
        List<ForecastFrame> frames = TimelineBuilder.instance.createTimeline(ForecaProduct.FORECA_PRECIP_FORECAST, data);
        assertEquals(7, frames.size());
        assertEquals(Clock.parseTime("2026-12-14T03:00:00Z"), frames.get(0).getTime());
        assertTrue(frames.get(2).current);
        assertEquals(Clock.parseTime("2026-12-14T09:00:00Z"), frames.get(6).getTime());
        // Null, because the capabilities hold image data only under "precip" and none for the
        // clouds product.
        assertNull(TimelineBuilder.instance.createTimeline(ForecaProduct.FORECA_CLOUDS, data));
    }

    @Test
    public void precipitationForecastGoesHourlyThenInThreeHourSteps() {
        // 97 quarter-hour times span 24 hours from 00:00 with current index 0: hourly frames from
        // 00:00 to 12:00 make 13, then 15:00, 18:00, 21:00 and the next midnight add 4, for 17.
        List<ForecastFrame> frames = TimelineBuilder.createTimes(ForecaProduct.FORECA_PRECIP_FORECAST_15MIN, new TimesData(0, times(97, 15)));
        assertEquals(17, frames.size());
        assertTrue(frames.get(0).current);
        assertEquals(Clock.parseTime("2026-12-14T12:00:00Z"), frames.get(12).getTime());
        assertEquals(Clock.parseTime("2026-12-14T15:00:00Z"), frames.get(13).getTime());
        assertEquals(Clock.parseTime("2026-12-15T00:00:00Z"), frames.get(16).getTime());
    }
}
