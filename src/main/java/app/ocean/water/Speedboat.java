/*
 * Defines the fastest vessel, a speedboat whose speed is 1.6 widths with tilt and strong sway. It
 * has no wind response here.
 */
package app.ocean.water;

import rs.lib.mp.FloatRange;

public final class Speedboat extends OceanCreature {
    public Speedboat(OceanLife oceanLife) {
        super(oceanLife, "Speedboat");

        setScale(1.1f);
        setZRange(new FloatRange(70, 200));
        setMode(2);
        setSoundName("yolib/duck-08");
        setSwayAmplitude(0.5f);
        setSwayOffset(1);
        setTiltAmount(0.2f);
        // Multiplying by the direction sign makes vx negative for the opposite heading; for width
        // 100, the magnitude is 160.
        setRotationScale(computeSpeed() * getDirectionSign());
        this.vx = getRotationScale();
    }

    private float computeSpeed() {
        return 1.6f * getWidth();
    }
}
