/*
 * Creates a person of the given type through the factory and has it randomise itself before
 * returning it.
 */
package yo.lib.gl.town.street

import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.man.Man

/** Makes the town's people, dressed for the weather. */
class MenController(private val factory: ClassicManFactory) {
    /** A new person of that ClassicManFactory type, dressed and shown in profile. */
    fun randomise(type: Int): Man {
        val man = factory.createForType(type)
        man.randomise()
        return man
    }
}
