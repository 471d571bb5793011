/*
 * Exercises three effect actors on the land of a summer landscape opened through the main
 * activity's GL view, with no frames drawn. The pumpkin and the ghost take taps sent straight to
 * them, so no stage hit-testing is involved. The ghost is moved only by explicit tick calls. The
 * windsock is built apart from the landscape from an empty container and a two-frame clip, and is
 * disposed at the end.
 */
package yo.lib.gl.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import app.landscape.summer.SummerLandscape;
import app.weather.thunder.LandscapeContext;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.MouseEvent;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.app.R;
import yo.lib.gl.effects.halloween.Ghost;
import yo.lib.gl.effects.halloween.Pumpkin;
import yo.lib.gl.effects.windSock.WindSock;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.OpenLandscapeTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * The effect actors on the view of a landscape opened on the main screen: the pumpkin's light, the
 * ghost flying up on a tap, the windsock in the wind (the Easter eggs: EggHuntTest).
 */
@RunWith(RobolectricTestRunner.class)
public class EffectActorsTest {
    /**
     * A GL10 whose every call returns null.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);

    /**
     * Dispatches a down and then an up at the local origin with time 0 straight to the object.
     * This skips the stage's hit test, so the object gets the tap wherever it lies on the screen.
     */
    private static void tap(rs.lib.mp.display.DisplayObject dob) {
        dob.dispatchMotion(new MouseEvent(MouseEvent.ACTION_DOWN, 0f, 0f, 0L));
        dob.dispatchMotion(new MouseEvent(MouseEvent.ACTION_UP, 0f, 0f, 0L));
    }

    @Test
    public void effectActorsAnswerTapsAndTheWind() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        StageRenderer renderer = MainActivityTest.startGl(activity);
        LandscapeHost host = fragment.getController().getGlViewHolder().glView.getLandscapeHost();
        OpenLandscapeTask task = new OpenLandscapeTask(host, LandscapeLoadTaskFactory.SUMMER_ID);
        task.start();
        // Up to 300 rounds, each advancing the main looper by 20 ms and sleeping 5 ms of real time
        // so work off the main thread can finish. The task is not checked after the loop; if it
        // never finishes, the cast below fails instead.
        for (int i = 0; i < 300 && !task.isFinished(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        LandscapeView view = ((SummerLandscape) host.getLandscape()).getView();
        LandscapeContext context = host.getContext();
        // Every actor below is added to this container, the land of the opened landscape.
        DisplayContainer land = view.landPart.getContainer();
        // The landscapes with these actors place them in depth.
        view.setProjector(new rs.lib.mp.projection.Projector());

        // At night the pumpkin glows; a tap switches its light off.
        context.setLight(0x404060, 0x202030, true);
        // Built after the night light is set, so the pumpkin starts with its child named "night"
        // visible.
        Pumpkin pumpkin = new Pumpkin(view);
        land.addChild(pumpkin);
        DisplayContainer pumpkinDob = (DisplayContainer) pumpkin.getContainer();
        assertTrue(pumpkinDob.getChildByName("night").isVisible());
        tap(pumpkin);
        assertFalse(pumpkinDob.getChildByName("night").isVisible());

        // The ghost fades in; a tap sends it up and gives it 5 s more.
        DisplayContainer ghostDob = new DisplayContainer();
        // The container the ghost is built from holds two empty sprites, named "body" and "face".
        for (String name : new String[]{"body", "face"}) {
            Sprite s = new Sprite();
            s.name = name;
            ghostDob.addChild(s);
        }
        Ghost ghost = new Ghost(view, ghostDob, "ghost");
        ghost.distance = 300f;
        ghost.identityVolumeZ = 100f;
        land.addChild(ghost);
        ghost.setWorldZ(1000f);
        ghost.setWorldY(400f);
        ghost.start();
        // One tick of 1000 before the check: alpha must have risen above zero by then.
        ghost.tick(1000);
        assertTrue(ghost.getAlpha() > 0f);
        tap(ghost);
        // Ten ticks of 100 advance the ghost after the tap. From a world Y of 400 it must end
        // below 390, so it has to move at least 10 units toward smaller Y.
        for (int i = 0; i < 10; i++) {
            ghost.tick(100);
        }
        assertTrue("flies up " + ghost.getWorldY(), ghost.getWorldY() < 390f);

        // The windsock leans with the wind.
        DisplayContainer pole = new DisplayContainer();
        // A two-frame clip whose sub-textures are 8 x 8 regions with a null texture.
        MovieClip sock = new MovieClip(new SubTexture[]{new SubTexture(null, 0, 0, 8, 8), new SubTexture(null, 0, 0, 8, 8)});
        WindSock windSock = new WindSock(pole, sock);
        // Read before any wind speed is set, so the later assertion compares the resting pose,
        // PI/2, against the pose at wind speed 6.
        float calm = sock.getRotation();
        windSock.setWindSpeed(6f);
        assertEquals((float) (Math.PI / 2), calm, 0.001f);
        // Passes only if wind speed 6 turns the sock by more than 0.1 away from its resting
        // rotation.
        assertNotEquals(calm, sock.getRotation(), 0.1f);
        windSock.dispose();
    }
}
