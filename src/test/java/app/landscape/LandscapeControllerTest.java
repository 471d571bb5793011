package app.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.model.options.PreferenceStore;
import yo.host.ui.alarm.AlarmListActivity;
import app.weather.thunder.LandscapeContext;
import yo.host.parallax.ParallaxMonitor;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.landscape.LandscapeHostEvent;
import yo.lib.gl.stage.landscape.SkyLandscape;

@RunWith(RobolectricTestRunner.class)
public class LandscapeControllerTest {

    @Test
    public void showsTheLandscapeOnTheMainStageWithTheUsersSettingsPausesAndOpensTheAlarmList() {
        PreferenceStore.getPreferences().edit().putBoolean(PreferenceStore.MAGIC_ENABLED, false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        StageRenderer renderer = fragment.getController().getGlViewHolder().glView.renderer;
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
        renderer.onSurfaceCreated(gl, new EGLConfig() {
        });
        renderer.onSurfaceChanged(gl, 800, 600);
        // the first frame loads the UI atlas the theme is made from
        renderer.onDrawFrame(gl);
        List<String> calls = new ArrayList<>();
        // the owner the main landscape screen would be
        LandscapeController controller = new LandscapeController(new LandscapeContext(renderer, renderer.getStage())) {
            @Override
            protected void onLandscapeChanged() {
                calls.add("landscape");
            }

            @Override
            protected void onSettingsApplied() {
                calls.add("settings");
            }
        };
        controller.setHostSettings(new ParallaxMonitor());
        SkyLandscape first = new SkyLandscape();
        first.init(controller.getContext());
        controller.attach(first);
        LandscapeHost host = controller.host;
        assertSame(first, host.getLandscape());
        assertEquals(renderer.getStage().getUiManager().getTheme().getMediumFontStyle(), host.getContext().mediumFontStyle);

        // the settings are read on the main thread and put in force on the host's thread
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            renderer.onDrawFrame(gl);
        }
        assertEquals(List.of("settings"), calls);
        assertFalse(host.getContext().isMagicEnabled());
        assertFalse(host.getContext().isParallaxEnabled());

        // pauses are counted
        controller.requestPause();
        controller.requestPause();
        assertFalse(host.isPlay());
        controller.releasePause();
        assertFalse(host.isPlay());
        controller.releasePause();
        assertTrue(host.isPlay());

        // the landscape switched in asks for the alarm list
        SkyLandscape next = new SkyLandscape();
        next.init(host.getContext());
        host.setLandscape(next);
        assertEquals("landscape", calls.get(1));
        next.dispatchHostEvent(new LandscapeHostEvent(LandscapeHostEvent.OPEN_ALARM_CLOCK));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
