/*
 * Animates a door's swing angle toward a target at a fixed rate per millisecond of tick time. It
 * shows the angle by setting the door object's horizontal scale to the angle's cosine, with the
 * pivot on the chosen hinge edge. Door calls open, close and tick, and the pivot is reapplied
 * whenever the axis is set.
 */
package yo.lib.gl.town.house;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayUtils;

/**
 * Swings a door's display object open and shut about a vertical hinge: pivot axis 1 is the left
 * edge, 2 the right edge. The swing shows as a narrowing of the door, cos(angle).
 */
public class DoorController {
    /** Degrees per millisecond. */
    private static final float SPEED = 0.2f;
    private final Door door;
    private int pivotAxis = 1;
    private float maxAngle = 90f;
    private float angle;
    private float targetAngle;

    DoorController(Door door) {
        this.door = door;
    }

    public void setPivotAxis(int axis) {
        pivotAxis = axis;
        apply();
    }

    public int getPivotAxis() {
        return pivotAxis;
    }

    public void setMaxAngle(float value) {
        maxAngle = value;
    }

    public float getMaxAngle() {
        return maxAngle;
    }

    public float getAngle() {
        return angle;
    }

    void open() {
        targetAngle = maxAngle;
    }

    void close() {
        targetAngle = 0;
    }

    boolean isMoving() {
        return angle != targetAngle;
    }

    /** Moves towards the target; true when it has just reached it. */
    boolean tick(long delta) {
        // At the target nothing moves and false is returned, so the close sound plays only once.
        if (angle == targetAngle) return false;
        // Example: a 50 ms tick moves 10 degrees, so going from 0 to 90 takes 9 such ticks.
        float step = SPEED * delta;
        if (Math.abs(targetAngle - angle) <= step) {
            angle = targetAngle;
        } else {
            angle += Math.signum(targetAngle - angle) * step;
        }
        apply();
        return angle == targetAngle;
    }

    private void apply() {
        DisplayObject dob = door.getDob();
        if (dob == null) return;
        // This is the unscaled width: the measured width divided back by the current scale, with a
        // tiny floor that keeps the division finite at scale 0.
        float width = DisplayUtils.computeWidth(dob) / Math.max(Math.abs(dob.getScaleX()), 1e-6f);
        dob.setPivotX(pivotAxis == 2 ? width : 0);
        // Example: at 60 degrees the door is drawn at half its width.
        dob.setScaleX((float) Math.cos(Math.toRadians(angle)));
    }
}
