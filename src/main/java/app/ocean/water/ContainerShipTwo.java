/*
 * Defines a container ship, slightly larger in scale than the other two, with the same base speed
 * and wind response.
 */
package app.ocean.water;

import rs.lib.mp.FloatRange;
import rs.lib.mp.event.DeltaEvent;

public final class ContainerShipTwo extends OceanCreature {
    public ContainerShipTwo(OceanLife oceanLife) {
        super(oceanLife, "ContainerShip2");

        setScale(1.9f);
        setZRange(new FloatRange(200, 400));
        setMode(4);
        setRotationScale(0.15f * getWidth() * getDirectionSign());
        // vx starts at the base speed until the first context change adds wind.
        this.vx = getRotationScale();
        setRippleEnabled(false);
    }

    @Override
    protected void onContextChanged(DeltaEvent e) {
        float v = getContext().getWindSpeed();
        // With width 200 and wind 10, the wind term is 200 * 10 * 0.002 = 4 on top of the base
        // speed.
        this.vx = getRotationScale() + getWidth() * v * 0.002f;
    }
}
