package yo.lib.gl.town.man

import yo.lib.gl.town.creature.CreatureContext

/** A girl. */
class Girl(context: CreatureContext) : Woman(context)
