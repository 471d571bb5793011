/*
 * Builds a smoke with one 16 x 16 sub-texture and no other argument, sets a wind, populates it and
 * reads the resulting puffs. Only visible children count. The test expects more than ten of them,
 * with a mean x far enough to the right to show that the wind has already carried them before any
 * frame.
 */
package yo.lib.gl.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.SubTexture;
import yo.lib.gl.effects.smoke.Smoke;

/** Chimney smoke: a populated smoke is already saturated with puffs, blown downwind. */
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {

    @Test
    public void populatedSmokeDriftsWithTheWind() {
        Smoke smoke = new Smoke(new SubTexture[]{new SubTexture(null, 0, 0, 16, 16)}, null) {
        };
        // Set before populate, so the puffs it lays out already reflect this wind.
        smoke.setWindSpeed(4f);
        smoke.populate();

        // Puffs start at 5 % of the top alpha.
        assertEquals(0.05f, smoke.startAlpha, 1e-6f);
        // Hidden children are left out of both the count and the x sum. The mean is sumX /
        // visible: for example, 12 visible puffs whose x values add up to 300 give 25, which
        // passes the check of more than 20.
        int visible = 0;
        float sumX = 0;
        for (DisplayObject puff : smoke.getChildren()) {
            if (puff.isVisible()) {
                visible++;
                sumX += puff.getX();
            }
        }
        assertTrue("puffs " + visible, visible > 10);
        // Older puffs have been carried far to the right of the emitter.
        assertTrue("mean x " + sumX / visible, sumX / visible > 20f);
        smoke.dispose();
    }
}
