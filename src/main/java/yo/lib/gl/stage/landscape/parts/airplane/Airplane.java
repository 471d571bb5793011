/*
 * Flies a plane sprite across the landscape view and, after the first tap, makes it perform one to
 * three vertical loops. On each tick the plane first turns by its rotation speed and counts loops.
 * It then eases rotation speed and linear speed toward their targets. Finally it moves the world
 * position along its heading, scaled by identityDistance/distance, and calls exited() once the
 * plane is past the far edge and not looping. The tap and context listeners are attached in
 * doAdded and removed in doRemoved, and light or sky changes recompute the color transform.
 */
package yo.lib.gl.stage.landscape.parts.airplane;

import app.weather.thunder.ContextDelta;
import rs.lib.ui.gesture.TapListener;

import rs.lib.mp.DirectionUtil;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.MouseEvent;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.math.MathUtil;
import rs.lib.mp.math.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;

public class Airplane extends LandscapeActor {
    public static int IDLE = 0;
    public static int LOOP = IDLE + 1;
    private static int ourCounter;
    /**
     * The tap handler sets this to LOOP, and tick sets it back to IDLE when myLoopCount reaches
     * zero.
     */
    protected int myState = IDLE;
    public float speed = 0.05F;
    public float preferredSpeed = speed;
    public float targetSpeed = speed;
    public float acceleration = 0.00020000001F;
    public float manualRotationSpeed = 5.0F;
    public float rotationSpeed = 0;

    /**
     * when looping this is target rotation speed, used to brake
     */
    public float rotationTargetSpeed = 0;
    public float rotationAcceleration = 1.7453293e-06F;
    public float identityDistance = 1000;
    public float identityScale = 0.5F;
    /**
     * This is set on the first tap and never cleared, so a plane runs at most one loop sequence in
     * its life.
     */
    private boolean myLoopSeen = false;
    private int myLoopCount = 0;

    /**
     * This is normalized to [0, 2π), and tick counts a loop each time the rotation crosses or
     * lands on it.
     */
    private float myStartRotation;
    private TapListener myTapListener;
    private TapListener.Callback onTap; {
        onTap = (MouseEvent event) -> {
            if (myLoopSeen) return;
            myLoopSeen = true;
            // With acceleration 1.7453293e-06, reaching π/1200 (about 0.002618) from zero takes
            // about 1500 units of timeDelta.
            rotationTargetSpeed = (float) (Math.PI/1200);
            rotationAcceleration = 1.7453293e-06F;
            targetSpeed = speed * RandomUtil.randomFloat(3.5f, 5);
            myState = LOOP;
            // Adding 2π before the modulo maps a negative rotation such as -0.1 to about 6.18, so
            // the angle compares with tick's normalized angles.
            myStartRotation = (float)((getRotation() + 2 * Math.PI) % (2 * Math.PI));
            myLoopCount = 1;
            // For q below 0.05 the plane makes 3 loops, for q from 0.05 to 0.2 it makes 2, and
            // otherwise it makes 1.
            float q = (float)Math.random();
            if (q < 0.05) {
                myLoopCount = 3;
            }
            else if (q < 0.2) {
                myLoopCount = 2;
            }
        };
    }

    private EventListener onLandscapeContextChange = (EventListener<Event>) (Event event) -> {
        DeltaEvent e = (DeltaEvent)event;
        // A disposed actor ignores events; only light or sky changes trigger a recolor.
        if (isDisposed()) return;
        ContextDelta d = (ContextDelta)e.data;
        if (d.getLightChanged() || d.getSkyChanged()) {
            updateLight();
        }
    };


    public Airplane(LandscapeView landscapeView, DisplayContainer mc) {
        super(landscapeView, mc);
        myTapListener = new TapListener();
        this.name = "airplane-" + (ourCounter++);
        this.setMcDirection(1);

        this.distance = 1000;
        this.setInteractive(true);
    }

    @Override
    protected void doAdded() {
        super.doAdded();
        if (landscapeView != null) {
            landscapeView.getContext().onChange.add(onLandscapeContextChange);
        }
        myTapListener.attach(this, onTap);
        this.updateLight();
    }

    protected void doDispose() {
        super.doDispose();
    }

    protected void doRemoved() {
        if (landscapeView != null) {
            landscapeView.getContext().onChange.remove(onLandscapeContextChange);
        }
        myTapListener.detach();
        super.doRemoved();
    }

    public void down() {
        this.setRotation(this.getRotation() + this.manualRotationSpeed * DirectionUtil.sign(this.getDirection()));
    }

    public void setColor(int value) {
        // The container must have a child named "color"; otherwise the null result throws a
        // NullPointerException here.
        this.getContainer().getChildByNameOrNull("color").setColorLight(value);
    }

    public void tick(long timeDelta) {
        super.tick(timeDelta);
        boolean loopedStartRotation = false;
        if (rotationSpeed != 0) {
            // The turn step is signed by direction, so planes facing either way loop the same way
            // on screen.
            float deltaRotation = -rotationSpeed * DirectionUtil.sign(this.getDirection()) * timeDelta;
            float oldRotation = (float) ((getRotation() + 2 * Math.PI) % (2 * Math.PI));
            float newRotation = (float) ((oldRotation + deltaRotation + 2 * Math.PI) % (2 * Math.PI));

            // The last argument tells crosses which way the angle is moving; the equality check
            // catches a step that ends exactly on the start angle.
            loopedStartRotation =
                    MathUtil.crosses(oldRotation, newRotation, myStartRotation, deltaRotation < 0)
                            || newRotation == myStartRotation;
            boolean halfCircle =
                    MathUtil.crosses(oldRotation, newRotation, (float) Math.PI, deltaRotation < 0)
                            || newRotation == (float) Math.PI;
            // On the last loop, passing π lowers the target to π/4500 with a smaller acceleration,
            // so the turn slows over the final half circle.
            if (halfCircle && myLoopCount == 1) {
                rotationTargetSpeed = (float)Math.PI/(4500);
                rotationAcceleration = 1.0471975e-06F;
            }
            setRotation(newRotation);
        }

        if (myState == LOOP) {
            if (rotationSpeed != rotationTargetSpeed) {
                float test = rotationSpeed < rotationTargetSpeed ? rotationAcceleration : -rotationAcceleration;
                test *= timeDelta;
                // A step that would reach or overshoot the target makes this product ≤ 0, and the
                // speed snaps to the target instead.
                if ((rotationTargetSpeed - (rotationSpeed + test)) * test > 0) {
                    rotationSpeed += test;
                } else {
                    rotationSpeed = rotationTargetSpeed;
                }
            }

            if (loopedStartRotation) {
                // When the count hits zero, turning stops and the plane keeps the heading it has
                // reached; with one loop left, there is a 50% chance of a 20% boost to
                // targetSpeed.
                if (--myLoopCount == 0) {
                    myState = IDLE;
                    rotationSpeed = 0;
                    rotationTargetSpeed = 0;
                }
                else if (Math.random() < 0.5 && myLoopCount == 1) {
                    targetSpeed *= 1.2;
                }
            }
        }
        if (speed != targetSpeed) {
            float test = speed < targetSpeed ? acceleration : -acceleration;
            test *= timeDelta;
            // For example, speed 0.05, target 0.2 and timeDelta 16 give a step of 0.0032 and a new
            // speed of 0.0532; at 0.199 the product is negative, so speed becomes 0.2.
            if ((targetSpeed - (speed + test)) * test > 0) {
                speed += test;
            } else {
                speed = targetSpeed;
            }
        }

        // With identityDistance 1000, a plane at distance 2000 gets 0.5, so far planes move slower
        // on screen.
        float scaleFactor = identityDistance / distance;
        float angle = getRotation();
        // With rotation 0, direction 1 gives -cos(0) = -1 and moves left, while direction 2 adds π
        // and moves right.
        if (getDirection() == 2) {
            angle += Math.PI;
        }
        float angleSin = (float)-Math.sin(angle);
        float angleCos = (float)-Math.cos(angle);
        float speedX = speed * angleCos * timeDelta * scaleFactor;
        float speedY = speed * angleSin * timeDelta * scaleFactor;
        this.setWorldX(getWorldX() + speedX);
        this.setWorldY(getWorldY() + speedY);
        // The edge is tested on the side the plane is heading toward, and a looping plane never
        // exits.
        if (speedX < 0) {
            if (getWorldX() + getWidth() < 0 && myState != LOOP){
                exited();
            }
        }
        else {
            if (getWorldX() - getWidth() > landscapeView.getWidth() && myState != LOOP){
                exited();
            }
        }
    }

    public void up() {
        this.setRotation(this.getRotation() - this.manualRotationSpeed * DirectionUtil.sign(this.getDirection()));
    }

    protected void updateLight() {
        if (landscapeView == null) return;

        // The light is computed as if the plane were 1000 units farther than its own distance.
        float distance = this.distance + 1000;
        float[] colorTransform = this.requestColorTransform();
        landscapeView.getContext().computeColorTransform(colorTransform, distance);
        this.applyColorTransform();
    }
}
