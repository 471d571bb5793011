/*
 * Creates townspeople through ClassicCreatureFactory and gives them a category, age and drawing
 * scale. createForType maps a requested type to one of the private creators, which pick adult or
 * child kinds at random and set ages, and createMan gives each result a vector scale of 0.35 times
 * the street life's scale.
 */
package yo.lib.gl.town.man

import app.util.Strings
import rs.lib.mp.math.RandomUtil
import yo.lib.gl.town.creature.CreatureContext

class ClassicManFactory(private var myCreatureContext: CreatureContext) {

    fun dispose() {
    }

    fun createAnyone(): Man {
        // With r in [0, 1): below 0.7 an adult, below 0.9 a young boy or girl, otherwise a kid; r
        // = 0.85 takes createYoungMan.
        val r = Math.random().toFloat()
        var man: Man
        if (r < 0.7) {
            man = createAdult()
        } else if (r < 0.9) {
            man = createYoungMan()
        } else {
            man = createKid()
        }
        return man
    }

    private fun createAdult(): Man {
        val isGentleman = (Math.random() < 0.5)
        return createMan(if (isGentleman) "gentleman" else "woman")
    }

    private fun createBear(): Man {
        val man = createMan("gentleman")
        man.role = Gentleman.BEAR

        return man
    }

    private fun createForSit(): Man {
        val isGentleman = (Math.random() < 0.5)
        return createMan(if (isGentleman) "gentleman" else "woman")
    }

    private fun createKid(): Man {
        val isBoy = (Math.random() < 0.5)
        val man = createMan(if (isBoy) "boy" else "girl")
        // Kid ages come from RandomUtil.randomInRange(8, 16), below the 16 to 18 and 16 to 20
        // ranges that createYoungMan uses for girls and boys.
        var age = RandomUtil.randomInRange(8, 16)
        man.age = age

        return man
    }

    private fun createNoKids(): Man {
        // Never yields a kid: 70 percent adult, 30 percent young.
        return if (Math.random().toFloat() < 0.7) createAdult() else createYoungMan()
    }

    private fun createSchoolmate(): Man {
        val man = createKid()
        man.getManBody().backpack = true
        return man
    }


    private fun createYoungMan(): Man {
        val isBoy = (Math.random() < 0.5)
        val type = if (isBoy) "boy" else "girl"
        val man = createMan(type)
        if (Strings.equal(type, "girl")) {
            val age = RandomUtil.randomInRange(16, 18)
            man.age = age
        } else if (Strings.equal(type, "boy")) {
            val age = RandomUtil.randomInRange(16, 20)
            man.age = age
        }

        return man
    }

    fun createForType(type: Int): Man {
        var man: Man? = null
        when (type) {
            BEAR -> man = createBear()
            ADULT -> man = createAdult()
            NO_KIDS -> man = createNoKids()
            SCHOOLMATE -> man = createSchoolmate()
            FOR_SIT -> man = createForSit()
        }
        // ANYONE, UNDEF and any unlisted type fall back to createAnyone, but the requested type is
        // still stored on the result.
        if (man == null) {
            man = createAnyone()
        }
        man.type = type

        return man
    }

    fun createMan(name: String): Man {
        var man = ClassicCreatureFactory.create(myCreatureContext, name) as Man
        var scale = myCreatureContext.getStreetLife().getVectorScale()
        man.vectorScale = 0.35f * scale
        return man
    }

    companion object {
        const val UNDEF = -1
        const val ANYONE = 1
        const val ADULT = 2
        const val NO_KIDS = 3
        const val SCHOOLMATE = 4
        const val BEAR = 5
        const val FOR_SIT = 6

        @JvmStatic
        fun isOfType(man: Man, type: Int): Boolean {
            // Only ADULT and FOR_SIT are recognised, matching a Gentleman or Woman; every other
            // type gives false.
            return when (type) {
                FOR_SIT, ADULT -> man is Gentleman || man is Woman
                else -> false
            }
        }
    }
}
