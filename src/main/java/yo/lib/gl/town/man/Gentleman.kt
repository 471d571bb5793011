/*
 * A grown man whose costume is chosen by the role value stored in Man.role; because 0 there means
 * no role, these constants start at 1.
 */
package yo.lib.gl.town.man

import yo.lib.gl.town.creature.CreatureContext

/** A grown man; his role picks a costume (a bear, Santa Claus, a soldier...). */
class Gentleman(context: CreatureContext) : Man(context) {
    companion object {
        const val BEAR = 1
        const val MOROZ = 2
        const val CLAUS = 3
        const val CAPITALIST = 4
        const val SOLDIER = 5
        const val BUBBA = 6
        const val SUMMER_COSTUME = 7
        const val BIKER = 8
        const val TRAIN_ENGINEER = 9
    }
}
