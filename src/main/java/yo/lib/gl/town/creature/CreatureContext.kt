/*
 * Carries the street life that creatures are built from, read through getStreetLife.
 */
package yo.lib.gl.town.creature

import yo.lib.gl.town.street.StreetLife

/** What a street creature is made in: its street life (view, symbol library, scale). */
class CreatureContext(private val streetLife: StreetLife) {
    fun getStreetLife(): StreetLife = streetLife
}
