/*
 * Defines a yacht that sets its heading and speed from the wind. The wind update runs when the
 * yacht joins the stage and again on every context change.
 */
package app.ocean.water;

import rs.lib.mp.FloatRange;
import rs.lib.mp.event.DeltaEvent;

public final class Yacht extends OceanCreature {
    public Yacht(OceanLife oceanLife) {
        super(oceanLife, "Yacht");

        setScale(1.1f);
        setZRange(new FloatRange(70, 200));
        setMode(1);
        setSoundName("yolib/duck-08");
        setSwayAmplitude(0.025f);
        setSwayOffset(0.8f);
        setAmplitude(0.003f);
        setTiltAmount(0.2f);
        // The base speed is 0.4 widths; updateSpeed later uses only its magnitude, because the
        // heading can flip.
        setRotationScale(0.4f * getWidth() * getDirectionSign());
        this.vx = getRotationScale();
    }

    // Sails along the wind, faster when the wind is stronger
    private void updateSpeed() {
        float v = getContext().getWindSpeed();
        float y = Math.abs(v);
        // Near-zero wind keeps the previous direction and speed, since a zero wind has no sign to
        // follow.
        if (y > 1e-6f) {
            // Negative wind gives direction 1, and zero or positive wind gives direction 2.
            setDirection(v < 0 ? 1 : 2);
            // With width 100 and wind 5, the speed is 40 * (25 * 0.02 + 1) = 60, signed by the new
            // direction.
            this.vx = Math.abs(getRotationScale()) * (y * y * 0.02f + 1) * getDirectionSign();
        }

    }

    @Override
    protected void onContextChanged(DeltaEvent e) {
        updateSpeed();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Runs after the base stage setup so the yacht matches the current wind as soon as it
        // joins, without waiting for a context change.
        updateSpeed();
    }
}
