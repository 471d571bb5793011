/*
 * Starts MainActivity under Robolectric, brings up GL through MainActivityTest.startGl, and checks
 * the LandscapeController attached to the main GL view. The first test covers the host's stage and
 * font, preference values applied over the next frames, the tilt sensor registration, pause and
 * resume following the activity lifecycle, counted pause requests, and the alarm-list request from
 * a landscape swapped in. The second test checks that the first landscape shown can also open the
 * alarm list.
 */
package app.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.model.options.PreferenceStore;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.gl.stage.AppGlSurfaceView;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.landscape.LandscapeHostEvent;
import yo.lib.gl.stage.landscape.MpLandscape;
import yo.lib.gl.stage.landscape.SkyLandscape;

@RunWith(RobolectricTestRunner.class)
public class LandscapeControllerTest {

    @Test
    public void showsTheLandscapeOnTheMainStageWithTheUsersSettingsPausesAndOpensTheAlarmList() {
        // Magic is turned off in the stored preferences before the activity starts; the host is
        // later expected to reach this stored value.
        PreferenceStore.getPreferences().edit().putBoolean(PreferenceStore.MAGIC_ENABLED, false).commit();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A game rotation vector sensor is registered on the shadow sensor manager so that
        // parallax can find one and attach a listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainFragment fragment = (MainFragment) started.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        AppGlSurfaceView glView = fragment.getController().getGlViewHolder().glView;
        // the first frame loads the UI atlas; the main screen's controller then puts the host on the stage
        StageRenderer renderer = MainActivityTest.startGl(started.get());
        LandscapeController controller = glView.getLandscapeController();
        LandscapeHost host = controller.host;
        assertSame(host, glView.getLandscapeHost());
        assertSame(renderer.getStage(), host.getStage());
        assertEquals(renderer.getStage().getUiManager().getTheme().getMediumFontStyle(), host.getContext().mediumFontStyle);

        // the settings are read on the main thread and put in force on the host's thread
        host.getContext().setMagicEnabled(true);
        // Five rounds of main-looper idling and frame drawing let the setting travel from the main
        // thread to the host's thread.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            renderer.onDrawFrame(MainActivityTest.GL);
        }
        assertFalse(host.getContext().isMagicEnabled());
        // the user's parallax setting (on by default) decides: the tilt sensor runs
        assertTrue(host.getContext().isParallaxEnabled());
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        // the landscape stops while the screen is away, and plays again on return
        started.pause();
        // Pause and resume reach the host through a drawn frame, so one frame follows each
        // lifecycle step.
        renderer.onDrawFrame(MainActivityTest.GL);
        assertFalse(host.isPlay());
        started.resume();
        renderer.onDrawFrame(MainActivityTest.GL);
        assertTrue(host.isPlay());
        // pauses are counted
        controller.requestPause();
        controller.requestPause();
        controller.releasePause();
        assertFalse(host.isPlay());
        controller.releasePause();
        assertTrue(host.isPlay());

        // the landscape switched in asks for the alarm list
        SkyLandscape next = new SkyLandscape();
        next.init(host.getContext());
        // The new landscape must be initialised with the host's context before it is set, and its
        // events must still reach the controller.
        host.setLandscape(next);
        next.dispatchHostEvent(new LandscapeHostEvent(LandscapeHostEvent.OPEN_ALARM_CLOCK));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmListActivity.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP must be set on the started intent.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theFirstLandscapeShownOpensTheAlarmList() {
        // No preferences or sensors are set up here; only the default first landscape and its
        // alarm-list event are checked.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.startGl(started.get());
        MainFragment fragment = (MainFragment) started.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        MpLandscape first = (MpLandscape) fragment.getController().getGlViewHolder().glView.getLandscapeHost().getLandscape();
        first.dispatchHostEvent(new LandscapeHostEvent(LandscapeHostEvent.OPEN_ALARM_CLOCK));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmListActivity.class.getName(), intent.getComponent().getClassName());
    }
}
