/*
 * Base actor for vehicles. Subclasses call readWheels on their body to find the wheels and their
 * turn rate, supply doTapSound and doUpdateLight, and call startSound for panned, distance-faded
 * sound. The light update runs when the actor joins the stage and on every context change that
 * touches light, weather or everything. The listener is removed again when the actor leaves the
 * stage.
 */
package yo.lib.gl.town.vehicle;

import app.sound.SoundManager;
import app.weather.thunder.ContextDelta;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayUtils;
import rs.lib.mp.display.MouseEvent;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * A vehicle of the landscape: a symbol whose wheels ("wheel1", "wheel2", each turning its "rotated"
 * child when it has one) roll as it moves, lit by the landscape light (see
 * {@link #doUpdateLight()}), with sounds panned by its place on the screen and fading away from
 * the middle. A tap makes its tap sound.
 */
public class Vehicle extends LandscapeActor {
    /** The content as a container. */
    protected final DisplayContainer container;
    /**
     * The symbol scale given at construction, kept for subclasses.
     */
    protected final float symbolScale;
    /** Cruising speed, pixels per ms; NaN until picked. */
    public float preferredVx = Float.NaN;
    public DisplayObject wheel1;
    public DisplayObject wheel2;
    /** Wheel turn, radians per pixel of travel. */
    public float dxToAngleFactor;
    /**
     * NaN or a non-positive value turns off distance fading in startSound.
     */
    private float soundFadeDistance = Float.NaN;

    /**
     * Held in a field so the same instance can be removed in doStageRemoved.
     */
    private final EventListener<DeltaEvent> onContextChange = new EventListener<DeltaEvent>() {
        @Override
        public void onEvent(DeltaEvent e) {
            // Assumes every context change event carries a ContextDelta; any other delta type
            // makes the cast throw.
            ContextDelta delta = (ContextDelta) e.delta;
            if (delta.all || delta.light || delta.weather) doUpdateLight();
        }
    };

    public Vehicle(LandscapeView landscapeView, DisplayObject content, float symbolScale) {
        super(landscapeView, content);
        // content must be a DisplayContainer, or this cast throws.
        container = (DisplayContainer) content;
        this.symbolScale = symbolScale;
        // Interactive so that taps reach doTap.
        setInteractive(true);
    }

    /** Finds the wheels of the body and the turn they make per pixel. */
    protected void readWheels(DisplayContainer body) {
        wheel1 = body.getChildByNameOrNull("wheel1");
        wheel2 = body.getChildByNameOrNull("wheel2");
        // wheel1 sets the rate when present, else wheel2; with neither, dxToAngleFactor keeps its
        // previous value.
        DisplayObject wheel = wheel1 != null ? wheel1 : wheel2;
        if (wheel != null) {
            float diameter = DisplayUtils.computeWidth(wheel);
            // Angle per pixel is 1 / radius = 2 / diameter, so a 20 px wheel turns 0.1 rad per
            // pixel; a zero width gives 0 instead of dividing by zero.
            dxToAngleFactor = diameter > 0 ? 2f / diameter : 0f;
        }
    }

    /**
     * The part to spin: a child named "rotated" inside a container wheel, otherwise the wheel
     * itself.
     */
    private static DisplayObject rotatedPart(DisplayObject wheel) {
        if (wheel instanceof DisplayContainer) {
            DisplayObject rotated = ((DisplayContainer) wheel).getChildByNameOrNull("rotated");
            if (rotated != null) return rotated;
        }
        return wheel;
    }

    public DisplayObject getWheel1RotatedPart() {
        return wheel1 == null ? null : rotatedPart(wheel1);
    }

    public DisplayObject getWheel2RotatedPart() {
        return wheel2 == null ? null : rotatedPart(wheel2);
    }

    private float getBoundsHalfWidth() {
        // Content width times the absolute x scale, halved; abs keeps a mirrored vehicle with a
        // negative scale at a positive half width.
        return DisplayUtils.computeWidth(content) * Math.abs(getScaleX()) / 2f;
    }

    /** Screen x where the vehicle is just out of view on the left. */
    public float getLeftBorderX() {
        // A vehicle 100 px wide gives -50.
        return -getBoundsHalfWidth();
    }

    /** Screen x where the vehicle is just out of view on the right. */
    public float getRightBorderX() {
        // An 800 px view and a vehicle 100 px wide give 850.
        return landscapeView.getWidth() + getBoundsHalfWidth();
    }

    public void setSoundFadeDistance(float value) {
        soundFadeDistance = value;
    }

    /** Plays a sound at the vehicle's place; quieter the further it is from the middle of the view. */
    public void startSound(String name, float volume) {
        // Plays nothing when the context has no SoundManager.
        Object manager = getContext().soundManager;
        if (!(manager instanceof SoundManager)) return;
        float width = landscapeView.getWidth();
        float x = getScreenX();
        // Pan maps screen x linearly from -1 at the left edge to 1 at the right, clamped; x 600 in
        // an 800 px view gives 0.5, and a zero-width view plays centred.
        float pan = width > 0 ? Math.max(-1f, Math.min(1f, x / width * 2 - 1)) : 0f;
        float v = volume;
        if (!Float.isNaN(soundFadeDistance) && soundFadeDistance > 0) {
            // Volume falls linearly with distance from the view's centre and reaches 0 at
            // soundFadeDistance; width 800, x 600 and distance 400 give a factor of 0.5.
            v *= Math.max(0f, 1f - Math.abs(x - width / 2f) / soundFadeDistance);
        }
        // Sounds faded to zero are skipped rather than played.
        if (v <= 0) return;
        ((SoundManager) manager).play(name, v, pan, 0);
    }

    /**
     * Empty by default; subclasses supply the tap sound.
     */
    protected void doTapSound() {
    }

    /** Colours the vehicle by the landscape light. */
    protected void doUpdateLight() {
    }

    @Override
    protected void doTap(MouseEvent event) {
        doTapSound();
    }

    @Override
    protected void doStageAdded() {
        // super runs first, then the listener is added and the light applied once, so the vehicle
        // is lit as soon as it is on the stage.
        super.doStageAdded();
        getContext().onChange.add(onContextChange);
        doUpdateLight();
    }

    @Override
    protected void doStageRemoved() {
        // Unsubscribes before super, the reverse of doStageAdded, so no light update reaches a
        // vehicle off the stage.
        getContext().onChange.remove(onContextChange);
        super.doStageRemoved();
    }
}
