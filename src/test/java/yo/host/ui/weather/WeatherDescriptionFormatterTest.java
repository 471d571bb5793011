/*
 * Checks the summary text built for the home location before and after a station and forecast
 * provider are set. Without them it reads Default. With them it names the region, the station and
 * the provider's full name, and only the region is bold.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static weather.cache.WeatherCacheTest.waitUntil;

import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.HostApp;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.StationInfo;

@RunWith(RobolectricTestRunner.class)
public class WeatherDescriptionFormatterTest {
    @Test
    public void describesTheStationWithItsRegionInBoldAndTheForecastProvider() throws Exception {
        HostApp host = HostApp.geti();
        waitUntil(host::isModelLoaded);
        LocationInfo info = LocationInfos.INSTANCE.get(host.getModel().getLandscapeModel().getResolvedHomeId());
        // The formatter keeps this LocationInfo, so changes made later to the same object appear
        // in its next summary.
        WeatherDescriptionFormatter formatter = new WeatherDescriptionFormatter(info);
        assertEquals("Default", formatter.buildFullSummary().toString());

        StationInfo station = new StationInfo("st1", "Airport");
        station.setRegion("Boston");
        info.setStation(station);
        // The provider is set by its short id, and the summary shows the provider's full name.
        info.setProviderId("forecast", "nws");
        CharSequence text = formatter.buildFullSummary();
        assertEquals("Weather station: Boston Airport / National Weather Service", text.toString());
        // Exactly one StyleSpan is present, and it covers only the region.
        StyleSpan[] bold = ((Spanned) text).getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("Boston", text.subSequence(((Spanned) text).getSpanStart(bold[0]), ((Spanned) text).getSpanEnd(bold[0])).toString());
    }
}
