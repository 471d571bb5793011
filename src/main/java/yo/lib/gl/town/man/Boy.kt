package yo.lib.gl.town.man

import yo.lib.gl.town.creature.CreatureContext

/** A boy; his age (8 to 20) sizes his head and body. */
class Boy(context: CreatureContext) : Man(context)
