package yo.lib.gl.town.man

import yo.lib.gl.town.creature.CreatureContext

/** A grown woman. */
open class Woman(context: CreatureContext) : Man(context)
