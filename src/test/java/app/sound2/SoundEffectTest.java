/*
 * Checks that a SoundEffect plays its sound looped on a pool from SoundPoolFactory, turns its pan
 * into per-channel volumes, and that a second effect can still play on the same pool after the
 * first is disposed. Robolectric's ShadowSoundPool records each playback under the loaded path,
 * which is how the volumes and the loop flag are read back.
 */
package app.sound2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;

import app.platform.SoundPoolFactory;
import rs.lib.mp.sound.SoundController;

@RunWith(RobolectricTestRunner.class)
public class SoundEffectTest {

    @Test
    public void loopsAPannedSoundOfASharedPool() {
        SoundController controller = new SoundController("sounds");
        SoundPool pool = SoundPoolFactory.instance.create(4, 3, 0);
        // The second argument is SoundPool's load priority; the returned id is shared by both
        // effects.
        int soundId = pool.load("/pack/wind.ogg", 1);
        SoundEffect effect = new SoundEffect(controller, pool, soundId);
        effect.setEnabled(true);
        ShadowSoundPool shadow = shadowOf(pool);

        List<ShadowSoundPool.Playback> plays = shadow.getPathPlaybacks("/pack/wind.ogg");
        assertEquals(1, plays.size());
        // centred by default: both sides alike
        assertEquals(1f, plays.get(0).leftVolume, 0.001f);
        assertEquals(1f, plays.get(0).rightVolume, 0.001f);
        // A loop of -1 asks SoundPool to repeat without end.
        assertEquals(-1, plays.get(0).loop);

        // full left is reachable
        effect.setPan(-1f);
        effect.dispose();
        // a second effect on the same pool still plays once the first is disposed
        SoundEffect other = new SoundEffect(controller, pool, soundId);
        // The pan is set before enabling, so the very first playback of this effect already
        // carries it: the second recorded playback has its right channel silent.
        other.setPan(-1f);
        other.setEnabled(true);
        plays = shadow.getPathPlaybacks("/pack/wind.ogg");
        assertEquals(2, plays.size());
        assertEquals(2f, plays.get(1).leftVolume, 0.001f);
        assertEquals(0f, plays.get(1).rightVolume, 0.001f);
    }
}
