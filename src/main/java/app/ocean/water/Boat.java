/*
 * Defines a small boat whose horizontal speed starts at a base set from its width and direction,
 * then grows with the context's wind speed whenever the context changes.
 */
package app.ocean.water;

import rs.lib.mp.FloatRange;
import rs.lib.mp.event.DeltaEvent;

public final class Boat extends OceanCreature {
    public Boat(OceanLife oceanLife) {
        super(oceanLife, "Boat1");

        setScale(0.8f);
        setZRange(new FloatRange(70, 200));
        setMode(3);
        setSoundName("yolib/duck-08");
        setSwayAmplitude(0.2f);
        setSwayOffset(0.5f);
        setAmplitude(0.003f);
        setRotationScale(0.5f * getWidth() * getDirectionSign());
        // vx starts at the base speed, so the boat moves before any context change arrives.
        this.vx = getRotationScale();
    }

    @Override
    protected void onContextChanged(DeltaEvent e) {
        float v = getContext().getWindSpeed();
        // With a direction sign of 1, width 100 and wind 5, vx = 50 + 100 * 5 * 0.01 = 55.
        this.vx = getRotationScale() + getWidth() * v * 0.01f;
    }
}
