/*
 * Switches the visible armature of an actor. selectArmature looks the name up in a cache and
 * builds the armature on a miss through the overridable buildArmature. It then swaps the display
 * in the actor's container, runs the subclass hook and notifies listeners. Subclasses dress
 * armatures in buildArmature and react to the switch in doAfterArmatureChange.
 */
package yo.lib.gl.town.creature;

import java.util.HashMap;
import java.util.Map;

import app.actor.Actor;
import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import rs.lib.mp.color.HslColor;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.event.EventDispatcher;

/**
 * The look of a creature made of armatures (profile, front, back, sitting...): one armature is
 * shown at a time inside the creature's content container. Each armature is built once, dressed
 * by {@link #buildArmature(String)}, and kept for the next selection.
 */
public class ArmatureBody {
    protected final Actor creature;
    protected final ArmatureFactory armatureFactory;
    /**
     * Null until the first selection.
     */
    protected Armature myArmature;
    /** Scratch colour for the bodies' colour arithmetic. */
    protected final HslColor tempHsl = new HslColor();
    public final EventDispatcher<Object> onArmatureChange = new EventDispatcher<>();
    private final Map<String, Armature> armatures = new HashMap<>();

    public ArmatureBody(Actor creature, ArmatureFactory armatureFactory) {
        this.creature = creature;
        this.armatureFactory = armatureFactory;
    }

    public final ArmatureFactory getArmatureFactory() {
        return armatureFactory;
    }

    public final Armature getCurrentArmature() {
        return myArmature;
    }

    /** Shows the armature of that name, building it on first use. */
    public void selectArmature(String name) {
        // Selecting the armature already shown does nothing and sends no event.
        if (myArmature != null && myArmature.name.equals(name)) return;
        Armature armature = armatures.get(name);
        if (armature == null) {
            armature = buildArmature(name);
            // Cached, so buildArmature runs once per name.
            armatures.put(name, armature);
        }
        DisplayContainer container = creature.getContainer();
        if (myArmature != null) {
            // The old display is removed from the container, but its armature stays cached.
            container.removeChild(myArmature.getDisplay());
        }
        myArmature = armature;
        container.addChild(armature.getDisplay());
        // The hook runs before the event, so listeners see the subclass's changes.
        doAfterArmatureChange();
        onArmatureChange.dispatch(null);
    }

    /** Builds and dresses the armature of that name. */
    protected Armature buildArmature(String name) {
        return armatureFactory.buildArmature(name);
    }

    protected void doAfterArmatureChange() {
    }
}
