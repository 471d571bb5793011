/*
 * Defines a whale seen in profile, a wave actor with a 2.5 duration, negative amplitude and
 * stretch, and a random sway.
 */
package app.ocean.water;

import rs.lib.mp.FloatRange;
import rs.lib.mp.math.RandomUtil;

public final class WhaleProfile extends WaveActor {
    public WhaleProfile(OceanLife oceanLife) {
        super(oceanLife, "WhaleProfile");
        setScale(1.85f);
        setZRange(new FloatRange(50, 300));
        setDuration(2.5f);
        setAmplitude(-0.5f);
        setStretch(-1.5f);
        // Each whale profile gets a sway between 0.8 and 1.1.
        setSway(RandomUtil.INSTANCE.randomFloat(0.8f, 1.1f));
        setOffsetY(1);
    }
}
