/*
 * Runs a full launch of MainActivity under Robolectric with a GL renderer, then idles the main
 * looper and draws frames until the wait screen turns transparent. The wait page's children are
 * read by position before the host model loads, to check the default title, task label and a
 * progress of one third. While the page still shows, the loop records the last temperature text
 * and the weather icon once the weather container has a second child. After the launch it compares
 * that text with the cached current record for the selected location and checks that the page was
 * detached.
 */
package yo.lib.gl.ui.screen.wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import app.lib.model.weather.core.WeatherRequest;
import app.lib.model.weather.core.WeatherSettings;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.text.TextField;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.ui.control.ProgressBar;
import shared.lib.app.model.location.LocationModelHolder;
import weather.cache.CurrentWeatherRecord;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.HostApp;
import yo.lib.gl.ui.weather.WeatherIcon;

/**
 * The launch from the start: the wait screen covers the landscape with the wait page, which shows
 * the launch's progress, then the home's name, temperature and weather icon; when the launch
 * ends the wait screen turns transparent.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressWaitPageTest {
    /**
     * Every call on this dynamic proxy returns null, so onDrawFrame can run without an OpenGL
     * context; only GL methods returning void or an object can go through it, because a null
     * returned for a primitive result makes the proxy throw.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);

    @Test
    public void showsTheLaunchProgressThenTheHomeWeather() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        StageRenderer renderer = MainActivityTest.startGl(activity);

        WaitScreen waitScreen = fragment.getApp().getGlController().screen.getWaitScreen();
        assertFalse(waitScreen.isTransparent());
        ProgressWaitPage page = (ProgressWaitPage) waitScreen.getPage();
        assertNotNull(page);
        // The casts tie the test to the page's child order: 0 title, 1 weather container, 3 task
        // label, 4 progress bar. Index 2 is not read. Reordering the page's children breaks these
        // reads with a ClassCastException or wrong values.
        TextField title = (TextField) page.getChildAt(0);
        DisplayContainer weather = (DisplayContainer) page.getChildAt(1);
        TextField temperature = (TextField) weather.getChildAt(0);
        TextField taskLabel = (TextField) page.getChildAt(3);
        ProgressBar progress = (ProgressBar) page.getChildAt(4);
        // before the host model: the default message, the task's label, one step of three
        assertEquals("Loading", title.getText());
        assertEquals("Loading...", taskLabel.getText());
        assertTrue(progress.isVisible());
        // 100f / 3 is about 33.33 percent, checked within 0.01.
        assertEquals(100f / 3, progress.getProgress(), 0.01f);

        HostApp host = HostApp.getInstance();
        // The home's id and its weather request can be read only after the host model has loaded.
        MainActivityTest.idleUntilModelLoaded(host);
        // the home's weather is downloaded from the weather server while the frames go on
        String homeId = LocationModelHolder.get().getSelectedId();
        // The request is kept so that the same cache record can be read after the loop and
        // compared with the temperature the page showed.
        WeatherRequest request = LocationModelHolder.get().getRequest(homeId, "current");
        WeatherIcon icon = null;
        String shown = null;
        // The loop is bounded at 300 rounds of at least 10 ms each, so about 3 s plus frame time,
        // and it stops at the first round that finds the screen transparent.
        for (int i = 0; i < 300 && !waitScreen.isTransparent(); i++) {
            // Posted main-thread work, such as a delivered weather result, runs before this
            // round's reads and frame.
            ShadowLooper.idleMainLooper();
            // this frame draws the page with its temperature
            if (!waitScreen.isTransparent() && temperature.isVisible()) shown = temperature.getText();
            renderer.onDrawFrame(gl);
            // The last icon seen is kept, because the container is not looked at again once the
            // page has gone.
            if (weather.getChildren().size() > 1) icon = (WeatherIcon) weather.getChildAt(1);
            Thread.sleep(10);
        }
        // One more idle lets any work posted by the last frame run before the final checks.
        ShadowLooper.idleMainLooper();
        assertTrue(waitScreen.isTransparent());
        assertEquals("Oxford", title.getText());
        CurrentWeatherRecord record = (CurrentWeatherRecord) WeatherSettings.getCache().getRecord(request, false);
        // The expected text is a space, the rounded value and a degree sign; for example, a value
        // of 12.6 gives " 13°".
        assertEquals(" " + Math.round(record.getWeather().temperature.getValue()) + "°", shown);
        assertNotNull(icon);
        assertTrue(icon.isVisible());
        // The bar ends full, up from the one third checked before the model loaded.
        assertEquals(100f, progress.getProgress(), 0.01f);
        // the page left with the launch
        assertEquals(null, waitScreen.getPage());
        assertFalse(page.isAttached());
    }
}
