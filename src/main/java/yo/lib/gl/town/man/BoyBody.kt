/*
 * Dresses a boy's skeletal armature from weather-driven random choices. randomise fills the
 * instance fields (hair, hat, coat, sleeves, pants, shoes, scarf and their colors) with odds
 * mapped from the current temperature. buildArmature then reads those fields while attaching
 * colored layers to the Head, Body, Hand and Leg bones, so randomise must run first or the
 * defaults are drawn. The companion constants index both the weight arrays and the drawing
 * branches.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.RandomUtil
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.HslColorConverter

class BoyBody(boy: Boy, armatureFactory: ArmatureFactory) : ManBody(boy, armatureFactory) {
	private val head = 1
	private val body = 1
	/**
	 * Weight arrays indexed by the companion kind constants; they are refilled from temperature on
	 * every randomise before RandomUtil.pickIndex chooses a kind.
	 */
	private val pCoat = FloatArray(COAT_COUNT)
	private var hairIndex = SHORT
	private val pHat = FloatArray(HAT_COUNT)
	private val pShoe = FloatArray(SHOE_COUNT)
	private var cupColor = 0x00ffffff
	private var scarfColor = 0x00ffffff
	private var hatEdgeColor = 0x00ffffff
	private var glovesColor = 0x00ffffff

	private var pantsColor = 0x00ffffff

	private var coatIndex = 0
	private var shoeIndex = BOOT
	private var sleeves = false
	private var shortSleeves = false
	private var hoodOn = false
	private var hoodOff = false
	private var hatEdge = false
	private var scarf = false
	private var collar = false
	private var gloves = false
	private var pants = false
	private var backpackColor = 0

	private fun addBody(armature: Armature) {
		val bone = armature.findBone("Body")
		if (collar) {
			bone.addWithLight("collar", coatColor)
		}
		addScarf(armature)
		if (coatIndex == JACKET_LONG) {
			bone.addWithLight("jacketLong", coatColor)
		}
		if (coatIndex == JACKET_SHORT) {
			bone.addWithLight("jacketShort", coatColor)
		}
		if (coatIndex == SHIRT) {
			bone.addWithLight("shirt", coatColor)
		}
		if (coatIndex == SHIRT_LONG) {
			bone.addWithLight("shirtLong", coatColor)
		}
		if (coatIndex == SHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET_SHORT) {
			bone.addWithLight("pelvis", pantsColor)
		}
		if (backpack) {
			bone.addWithLight("backpack", backpackColor)
		}
	}

	private fun addFace(bone: Bone) {
		bone.addWithLight("skin", skinTone)
		bone.addWithLight("face", skinTone)
	}

	private fun addHair(bone: Bone) {
		if (hairIndex == SHORT) {
			bone.addWithColor("hairShort", hairColor)
		}
		if (hairIndex == HAIR2) {
			bone.addWithColor("hair2", hairColor)
		}
		if (hairIndex == HAIR3) {
			bone.addWithColor("hair3", hairColor)
		}
	}

	private fun addHand(armature: Armature, side: String) {
		val bone = armature.findBone("Hand$side")
		if (sleeves) {
			bone.addWithLight("sleeve", coatColor)
		}
		if (shortSleeves) {
			bone.addWithLight("shortSleeve", coatColor)
		}
		bone.addWithColor("skin", if (gloves) glovesColor else skinTone)
	}

	private fun addHands(armature: Armature) {
		addHand(armature, "Left")
		addHand(armature, "Right")
		addHand(armature, "Umbrella")
	}

	private fun addHat(bone: Bone) {
		for (i in HATS.indices) {
			val hat = HATS[i]
			val name = HAT_NAMES[i]
			// HATS and HAT_NAMES are parallel arrays; the entry equal to hatIndex is drawn, plus
			// the cup under an ushanka and the edge on a cup or beanie when hatEdge is set.
			if (hatIndex != hat && !(hatIndex == USHANKA && hat == CUP) && !(hat == EDGE && hatEdge && (hatIndex == CUP || hatIndex == BEANIE))) continue // skip this hat
			if (hat == SUMMER_HAT) {
				bone.addDobOrNull(name)
			}
			// The cup drawn under an ushanka takes cupColor, the edge takes hatEdgeColor, and
			// every other hat piece takes hatColor.
			var color = hatColor
			if (hatIndex == USHANKA && hat == CUP) {
				color = cupColor
			}
			if (hat == EDGE && hatEdge) {
				color = hatEdgeColor
			}
			bone.addWithColor(name, color)
		}
		if (hoodOn) {
			bone.addWithColor("hoodOn", coatColor)
		}
		if (hoodOff) {
			bone.addWithColor("hoodOff", coatColor)
		}
	}

	private fun addHead(armature: Armature) {
		val bone = armature.findBone("Head")
		val origin = checkNotNull(bone.origin)
		// The head is scaled on both axes by the ratio of the age's infant head scale to its
		// infant body scale; checkNotNull throws if the bone has no origin.
		val scale = AnthropoUtil.getInfantHeadScaleForAge(man.age) / AnthropoUtil.getInfantScaleForAge(man.age)
		origin.scaleY = scale
		origin.scaleX = scale
		addFace(bone)
		addHair(bone)
		addHat(bone)
	}

	private fun addLeg(armature: Armature, side: String) {
		var parentContainer: DisplayContainer? = null
		val bone = armature.findBone("Leg$side")
		val thighBone = armature.findBoneOrNull("Thigh$side")
		// With a Thigh bone the pants layer goes there; without one, a thigh tinted pantsColor and
		// a shallow leg container are added to the Leg bone, and that container parents the layers
		// below.
		if (thighBone != null) {
			thighBone.addWithLight(null, "pants", pantsColor)
		} else {
			bone.addDob("thigh").setColorLight(pantsColor)
			parentContainer = bone.addShallowDob("leg") as DisplayContainer
		}
		if (pants) {
			bone.addWithLight(parentContainer, "pants", pantsColor)
		} else {
			bone.addWithLight(parentContainer, "skin", skinTone)
		}
		if (shoeIndex == BOOT) {
			bone.addWithColor(parentContainer, "boot", shoeColor)
		}
		if (shoeIndex == SHOE) {
			bone.addWithColor(parentContainer, "shoe", shoeColor)
		}
	}

	private fun addLegs(armature: Armature) {
		addLeg(armature, "Left")
		addLeg(armature, "Right")
	}

	private fun addScarf(armature: Armature) {
		val bodyBone = armature.findBoneOrNull("Body")
		// Two rig layouts are handled: a Body bone with a scarf child gets a lit scarf layer only
		// when scarf is set, otherwise a separate Scarf bone, if present, is shown or hidden and
		// tinted.
		if (bodyBone?.getFbChildByName("scarf") != null) {
			if (scarf) {
				bodyBone.addWithLight("scarf", scarfColor)
			}
		} else {
			val bone = armature.findBoneOrNull("Scarf")
			if (bone != null) {
				bone.setVisible(scarf)
				if (scarf) {
					(bone.display as DisplayObject).setColorLight(scarfColor)
				}
			}
		}
	}

	private fun randomiseAnyone() {
		randomiseSkin()
		hairColor = ColorUtil.pickRandom(ChildColor.HAIR)
		val t = man.getWeather().temperature.value
		if (skinTone == 0x555555) {
			hairColor = 0
		}

		randomiseHat()
		hairIndex = (HAIR_COUNT * Math.random()).toInt()
		// Any hat or a raised hood forces short hair, so randomiseHat has to run before this
		// check.
		if (hatIndex != 0 || hoodOn) {
			hairIndex = SHORT
		}

		// Scarf odds fall from 0.9 at t = 0 to 0 at t = 8; t = 4 gives 0.45.
		var p = MathUtil.mapRange(t, 0f, 8f, 0.9f, 0f)
		scarf = Math.random() < p
		// At t = 5 the long jacket weighs 1 and both shirts 0; at t = 16 the long shirt weighs 1,
		// the shirt 0.2 and the long jacket 0.
		pCoat[JACKET_SHORT] = MathUtil.mapPiecewise(t, -10f, 0f, 15f, 20f, 0f, 1f)
		pCoat[JACKET_LONG] = MathUtil.mapRange(t, 5f, 16f, 1f, 0f)
		pCoat[SHIRT] = MathUtil.mapRange(t, 5f, 16f, 0f, 1f) * 0.2f
		pCoat[SHIRT_LONG] = MathUtil.mapRange(t, 5f, 16f, 0f, 1f)
		coatIndex = RandomUtil.pickIndex(pCoat)
		val coatColorArray = if (coatIndex == JACKET_LONG) LONG_COAT_COLORS else ChildColor.COAT
		coatColor = ColorUtil.pickRandom(coatColorArray)

		p = MathUtil.mapRange(t, 10f, 30f, 0f, 1f)
		// p rises from 0 at t = 10 to 1 at t = 30 and is the chance of bare legs, so pants is its
		// negation.
		pants = !(Math.random() < p)
		backpack = Math.random() < 0.1
		backpackColor = ColorUtil.pickRandom(BACKPACK_COLORS)

		p = MathUtil.mapRange(t, 15f, 25f, 1f, 0.2f)
		// Both jackets always have sleeves; other tops get them with odds falling from 1 at t = 15
		// to 0.2 at t = 25.
		sleeves = coatIndex == JACKET_LONG || coatIndex == JACKET_SHORT || Math.random() < p
		if (!sleeves) {
			shortSleeves = Math.random() < 0.7
		}
		if (sleeves) {
			p = MathUtil.mapRange(t, 0f, 10f, 1f, 0f)
			collar = Math.random() < p
		}
		gloves = false
		if (sleeves) {
			p = MathUtil.mapRange(t, -5f, 15f, 1f, 0f)
			gloves = Math.random() < p
		}

		val pantsColorArray = if (pants) ChildColor.PANTS else ChildColor.COAT
		pantsColor = ColorUtil.pickRandom(pantsColorArray)

		// Boots keep a fixed weight of 1, while the shoe weight grows from 0.01 at t = 5 to 1 at t
		// = 15.
		pShoe[SHOE] = MathUtil.mapRange(t, 5f, 15f, 0.01f, 1f)
		pShoe[BOOT] = 1f
		shoeIndex = RandomUtil.pickIndex(pShoe)
		val shoeColorArray = if (t > 10) ManColor.SNEAKERS else BOOT_COLORS
		shoeColor = ColorUtil.pickRandom(shoeColorArray)

		scarfColor = if (Math.random() < 0.5) ManColor.SNEAKERS[(ManColor.SNEAKERS.size * Math.random()).toInt()] else hatColor

		// In 60 percent of cases the edge is the hat color moved 0.1 in lightness toward the
		// middle, so 0.7 becomes 0.6 and 0.3 becomes 0.4; otherwise it matches the coat.
		if (Math.random().toFloat() < 0.6) {
			val hsl = HslColorConverter.fromRgb(hatColor, tempHsl)
			hsl.lightness = if (hsl.lightness > 0.5f) hsl.lightness - 0.1f else hsl.lightness + 0.1f
			hatEdgeColor = HslColorConverter.toRgb(hsl)
		} else {
			hatEdgeColor = coatColor
		}
		if (gloves) {
			glovesColor = if (Math.random().toFloat() < 0.5f) hatColor else coatColor
		}
		umbrellaBackground = ColorUtil.pickRandom(WomanColor.UMBRELLA)
	}

	private fun randomiseHat() {
		val t = man.getWeather().temperature.value
		// index 0 stands for no hat
		pHat[0] = MathUtil.mapRange(t, 0.01f, 10f, 0f, 2f)
		// No-hat weight climbs from 0 to 2 as t goes from 0.01 to 10; the ushanka only weighs
		// above 0 below t = 0, and EDGE and SUMMER_HAT keep weight 0.
		pHat[PEAKED_CAP] = MathUtil.mapRange(t, 0f, 10f, 0f, 1f)
		pHat[BASEBALL_CAP] = pHat[PEAKED_CAP]
		pHat[CUP] = MathUtil.mapRange(t, 5f, 16f, 1f, 0f)
		pHat[BEANIE] = pHat[CUP]
		pHat[USHANKA] = MathUtil.mapRange(t, -5f, 0f, 1f, 0f)
		val pickedHat = RandomUtil.pickIndex(pHat)
		hatIndex = pickedHat
		// A raised hood needs t above -10, has odds 0.2 scaled down to 0 between t = 20 and t =
		// 30, and clears the picked hat.
		hoodOn = if (t > -10) Math.random() < 0.2 * MathUtil.mapRange(t, 20f, 30f, 1f, 0f) else false
		if (hoodOn) {
			hatIndex = 0
		}
		hoodOff = if (!hoodOn) hatIndex != USHANKA && Math.random() < 0.2 else false
		// hatEdge checks pickedHat, so it can be true after a hood cleared hatIndex; addHat then
		// draws no edge because it also requires hatIndex to be cup or beanie.
		hatEdge = if (pickedHat == CUP || pickedHat == BEANIE) Math.random() < 0.5 else false

		randomiseHatColors()
	}

	/**
	 * Runs after the hood override, so a hooded boy gets a HAT_COLORS color; only an ushanka sets
	 * cupColor, 0.1 darker than the hat.
	 */
	private fun randomiseHatColors() {
		if (hatIndex == USHANKA) {
			hatColor = ColorUtil.pickRandom(ManColor.USHANKA)
			val hsl = HslColorConverter.fromRgb(hatColor, tempHsl)
			hsl.lightness = hsl.lightness - 0.1f
			cupColor = HslColorConverter.toRgb(hsl)
		} else {
			hatColor = ColorUtil.pickRandom(HAT_COLORS)
		}
	}

	override fun buildArmature(name: String): Armature {
		val armature = super.buildArmature(name)
		addHead(armature)
		addBody(armature)
		addHands(armature)
		addLegs(armature)
		return armature
	}

	override fun randomise() {
		randomiseAnyone()
	}

	companion object {

		private var HAIR_COUNT = 0
		/**
		 * Each val takes the counter and then increments it, so SHORT = 0, HAIR2 = 1, HAIR3 = 2
		 * and HAIR_COUNT ends at 3; hats run 1 to 7 with HAT_COUNT 8, coats 0 to 3, shoes 0 to 1.
		 */
		private val SHORT = HAIR_COUNT++
		private val HAIR2 = HAIR_COUNT++
		private val HAIR3 = HAIR_COUNT++

		// index 0 is reserved for no hat
		private var HAT_COUNT = 1
		private val BEANIE = HAT_COUNT++
		private val CUP = HAT_COUNT++
		private val PEAKED_CAP = HAT_COUNT++
		private val USHANKA = HAT_COUNT++
		private val BASEBALL_CAP = HAT_COUNT++
		private val EDGE = HAT_COUNT++
		private val SUMMER_HAT = HAT_COUNT++

		private var COAT_COUNT = 0
		private val SHIRT = COAT_COUNT++
		private val SHIRT_LONG = COAT_COUNT++
		private val JACKET_SHORT = COAT_COUNT++
		private val JACKET_LONG = COAT_COUNT++

		private var SHOE_COUNT = 0
		private val BOOT = SHOE_COUNT++
		private val SHOE = SHOE_COUNT++

		val LONG_COAT_COLORS = intArrayOf(0xd0d0d0, 0x505050, 0x505050, 0x818080, 0x705943, 0x725232, 0x364935, 0x363d70, 0x283459, 0x8e7a57, 0x83461b)
		val HAT_COLORS = intArrayOf(0xEEEEEE, 0x505050, 0x818080, 0x705943, 0x4f874c, 0x6b8e47, 0x2f3e70, 0x4369a2, 0x920a10, 0xC4A56F, 0xe4d361, 0xd38a56)
		val BOOT_COLORS = intArrayOf(0x505050, 0x7b6e56, 0x57390e, 0x3b5188, 0x4f6c4e)
		val BACKPACK_COLORS = intArrayOf(0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x3b5188, 0x3b5188, 0x4f6c4e, 0x4f6c4e, 0xd5bc91, 0x7aa4be, 0x601520, 0xd38a56)

		/**
		 * Parallel to HAT_NAMES: HATS[i] is drawn under the name at index i, and addHat visits
		 * them in this order.
		 */
		private val HATS = intArrayOf(CUP, BEANIE, PEAKED_CAP, BASEBALL_CAP, USHANKA, EDGE, SUMMER_HAT)
		private val HAT_NAMES = arrayOf("cup", "beanie", "peakedCap", "baseballCap", "ushanka", "edge", "summerHat")
	}
}
