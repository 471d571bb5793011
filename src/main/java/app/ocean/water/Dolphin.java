/*
 * Defines a dolphin that rises from the waves, with a random sway picked per instance so that
 * dolphins differ.
 */
package app.ocean.water;

import rs.lib.mp.FloatRange;
import rs.lib.mp.math.RandomUtil;

public final class Dolphin extends WaveActor {
    public Dolphin(OceanLife oceanLife) {
        super(oceanLife, "Dolphin");
        setZRange(new FloatRange(50, 300));
        setStretch(1.5f);
        // Each dolphin gets a sway between 0.8 and 1.2.
        setSway(RandomUtil.INSTANCE.randomFloat(0.8f, 1.2f));
        setOffsetY(0.6f);
    }
}
