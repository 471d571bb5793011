/*
 * Builds the Man subclass for a kind name and attaches the body that draws it, all from the
 * street's loaded symbol library.
 */
package yo.lib.gl.town.man

import dragonBones.ArmatureFactory
import yo.lib.gl.town.creature.CreatureContext

/**
 * Makes a person of a kind ("gentleman", "woman", "boy", "girl") with the body that dresses it;
 * the armatures come from the street's symbol library under the kind's name. Women and girls,
 * whom no body dresses, wear their armatures as drawn.
 */
object ClassicCreatureFactory {
    @JvmStatic
    fun create(context: CreatureContext, name: String): Man {
        // Throws if the street library has not finished loading, because getActorsAlroVio checks
        // for it.
        val alroVio = context.getStreetLife().getActorsAlroVio()
        // Built before the kind is checked and shared by the gentleman and boy bodies; women and
        // girls get their own factory with the extra true flag instead.
        val factory = ArmatureFactory(alroVio, name)
        // The body is set inside also, before returning, so no caller sees a Man whose lateinit
        // body is unset; any other name, such as "Boy", throws.
        return when (name) {
            "gentleman" -> Gentleman(context).also { it.body = GentlemanBody(it, factory) }
            "woman" -> Woman(context).also { it.body = ManBody(it, ArmatureFactory(alroVio, name, true)) }
            "boy" -> Boy(context).also { it.body = BoyBody(it, factory) }
            "girl" -> Girl(context).also { it.body = ManBody(it, ArmatureFactory(alroVio, name, true)) }
            else -> throw IllegalArgumentException("unknown creature: $name")
        }
    }
}
