/*
 * Defines a whale tail, a wave actor with a 2 duration, zero amplitude and a random sway. It is
 * turned away in wind above 16.
 */
package app.ocean.water;

import rs.lib.mp.FloatRange;
import rs.lib.mp.math.RandomUtil;

public final class WhaleTail extends WaveActor {
    public WhaleTail(OceanLife oceanLife) {
        super(oceanLife, "WhaleTail");

        setScale(1.6f);
        setZRange(new FloatRange(50, 300));
        setDuration(2);
        setAmplitude(0);
        setStretch(0.5f);
        // Each whale tail gets a sway between 0.7 and 1.0.
        setSway(RandomUtil.INSTANCE.randomFloat(0.7f, 1f));
        setOffsetY(1);
    }
}
