/*
 * A street person as a landscape actor with an empty display container; its ManBody supplies the
 * armatures, and randomise dresses it and picks the umbrella.
 */
package yo.lib.gl.town.man

import rs.lib.mp.display.DisplayContainer
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.town.creature.CreatureContext

/**
 * A person of the street: an actor whose look is a [ManBody] of armatures, drawn at its vector
 * scale.
 */
open class Man(@JvmField val creatureContext: CreatureContext) :
    LandscapeActor(creatureContext.getStreetLife().getView(), DisplayContainer()) {
    /**
     * Must be set before randomise, canHoldUmbrella or getManBody, or lateinit throws.
     */
    lateinit var body: ManBody

    /** A role of the figure (Gentleman.BEAR...), 0 for none. */
    @JvmField
    var role = 0
    @JvmField
    var age = 30
    /** The ClassicManFactory type it was made for. */
    @JvmField
    var type = ClassicManFactory.UNDEF
    @JvmField
    var isUmbrellaSelected = false

    /**
     * Setting it also rescales the display object, so the two stay equal.
     */
    var vectorScale = 1f
        set(value) {
            field = value
            setScale(value)
        }

    /** Only a figure on foot (not on a bike) holds an umbrella. */
    val canHoldUmbrella: Boolean
        get() = body.currentArmature?.name != ManBody.BIKE_ARMATURE

    fun getManBody(): ManBody = body

    /** Dresses the figure for the weather and shows it in profile. */
    open fun randomise() {
        body.randomise()
        // In rain, Math.random below 0.8 gives an umbrella 80% of the time; with no rain, never.
        isUmbrellaSelected = weather.sky.precipitation.isRain() && Math.random() < 0.8
        // Always ends on the first of ARMATURE_NAMES.
        body.selectArmature(ManBody.ARMATURE_NAMES[0])
    }
}
