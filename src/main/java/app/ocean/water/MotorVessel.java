/*
 * Defines a large ship with no ripple whose base speed is 0.2 widths, plus a small wind term on
 * each context change.
 */
package app.ocean.water;

import rs.lib.mp.FloatRange;
import rs.lib.mp.event.DeltaEvent;

public final class MotorVessel extends OceanCreature {
    public MotorVessel(OceanLife oceanLife) {
        super(oceanLife, "MotorVessel");

        setScale(4);
        setZRange(new FloatRange(200, 400));
        setRotationScale(0.2f * getWidth() * getDirectionSign());
        // vx starts at the base speed; unlike the other vessels, it sets no mode, so the inherited
        // default applies.
        this.vx = getRotationScale();
        setRippleEnabled(false);
    }

    @Override
    protected void onContextChanged(DeltaEvent e) {
        float v = getContext().getWindSpeed();
        // With width 100 and wind 10, the wind term adds 100 * 10 * 0.002 = 2.
        this.vx = getRotationScale() + getWidth() * v * 0.002f;
    }
}
