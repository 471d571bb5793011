/*
 * Defines a third container ship with the same speed, depth range and wind response as the first
 * one but its own asset name.
 */
package app.ocean.water;

import rs.lib.mp.FloatRange;
import rs.lib.mp.event.DeltaEvent;

public final class ContainerShipThree extends OceanCreature {
    public ContainerShipThree(OceanLife oceanLife) {
        super(oceanLife, "ContainerShip3");

        setScale(1.8f);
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
        // The wind factor 0.002 is a fifth of the small boat's, so wind barely changes this ship's
        // speed.
        this.vx = getRotationScale() + getWidth() * v * 0.002f;
    }
}
