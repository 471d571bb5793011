/*
 * Dresses and draws a town gentleman figure on a skeletal armature. randomise picks an outfit and
 * stores it in plain index, flag and colour fields, and buildArmature later turns those fields
 * into tinted display layers on the armature's bones. randomise copies the current temperature
 * into myTemperature, and all the weather-driven odds for coats, hats, scarves, gloves and shorts
 * read it, so randomise must run before building. Every role except Bear, Moroz and Claus runs
 * three steps: a shared before step (skin, hair, umbrella), one role-specific outfit picker, and a
 * shared after step that fills any choice still at -1. Those three roles skip randomising and are
 * drawn by laying a costume skin over every bone.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import rs.lib.mp.math.WeightedRandomChoice as Randomiser
import app.util.Strings
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Point
import rs.lib.mp.math.RandomUtil
import rs.lib.mp.math.MathUtil

open class GentlemanBody(gentleman: Gentleman, armatureFactory: ArmatureFactory) : ManBody(gentleman, armatureFactory) {
    /**
     * Assigned in init; role, weather temperature and vectorScale are read from it.
     */
    private val gentleman: Gentleman
    private var baldHair = false
    private var bodyChest = false
    private var bowTie = false
    private var buttons = false
    /**
     * Index into the coat constants TSHIRT..WINTER_JACKET; addBody, randomiseSleeves and the
     * pelvis checks all branch on it.
     */
    private var coatIndex = 0
    private var haveBeard = false
    private var haveMoustache = false
    /**
     * Copied from the gentleman's weather by randomise; every mapRange-based chance reads it,
     * including the hat pick that addBear makes at build time.
     */
    private var myTemperature = 0f
    private var pants = false
    private var pelvis = false
    private var scarf = false
    private var shirtChest = false
    private var shirtCollar = false
    private var stripedTShirt = false
    private var tie = false
    /**
     * Either HAIR or BALD; BALD draws no hair layer unless baldHair is also set.
     */
    private var hairIndex = HAIR
    /**
     * Weights per hat index, sized HAT_COUNT, so slot 0 is the no-hat weight; randomiseHair also
     * borrows slots 0 and 1 as hair weights before the hat pickers refill it.
     */
    private val pHat = FloatArray(HAT_COUNT)
    /**
     * Weights per coat index; each outfit picker zeroes it and fills only the coats its role may
     * wear.
     */
    private val pCoat = FloatArray(COAT_COUNT)
    private var scarfColor = 0xffffff
    private var bowTieColor = 0x555555
    private var stripeColor = 0xffffff
    /**
     * -1 means not chosen yet, 0 bare arms, otherwise SLEEVE_LONG or SLEEVE_SHORT; randomiseAfter
     * picks only while it is still -1.
     */
    private var sleeves = -1
    /**
     * -1 means not chosen yet, 0 bare hands, 1 gloves tinted with glovesColor.
     */
    private var gloves = -1
    private var glovesColor = 0xffffff
    /**
     * Draws the carried item: 0 means empty-handed, the rest are the hand item constants; the 0.8
     * weight on 0 outweighs the other three weights combined (0.14).
     */
    var handItemRandomiser = Randomiser(
        arrayOf(
            Pair(0.8f, 0),
            Pair(0.1f, DIPLOMAT),
            Pair(0.02f, PORTFEL),
            Pair(0.02f, VIOLIN)
        )
    )
    /**
     * Stays -1 until randomiseAfter draws from handItemRandomiser, so a value set beforehand is
     * kept.
     */
    var handItem = -1
    private val handItemColor = 0xffffff
    private var pantsColor = 0xffffff
    /**
     * -1 means not chosen, 0 none, 1 socks; randomiseSocks leaves it at -1 when the shoes and
     * pants rule socks out, and addLeg draws socks only for 1.
     */
    private var socks = -1
    private var socksColor = 0xffffff
    /**
     * Weights per shoe index; randomiseAnyone writes only the SHOE slot, so BOOT and SHOE2 keep
     * weight 0.
     */
    private val pShoe = FloatArray(SHOE_COUNT)
    /**
     * BOOT, SHOE or SHOE2; addLeg adds a shoe layer only for SHOE and SHOE2.
     */
    private var shoeIndex: Int = BOOT

    /**
     * The bear gets no hat by default; with a 25% chance it gets an ushanka, or above 15 degrees
     * also a cap or a summer hat. Because hatIndex is set here, randomiseHat then picks only the
     * colour. Every bone gets the bear skin, and a named hat is enlarged and offset by
     * BEAR_HAT_SHIFT times vectorScale, so the offset scales with the figure.
     */
    private fun addBear(armature: Armature) {
        val goodHats = ArrayList<Int>()
        val ushanka = USHANKA
        goodHats.add(ushanka)
        if (myTemperature > 15) {
            goodHats.add(CAP)
            goodHats.add(SUMMER_HAT)
        }
        hatIndex = 0
        if (Math.random() < 0.25) {
            hatIndex = RandomUtil.randomItem(goodHats.toTypedArray())
        }
        randomiseHat()
        hideExtraBones(armature)
        val skin = "bear"
        addSkin(armature, skin)
        val head = armature.findBone("Head")
        // addHat returns null both for no hat and for a helmet, so only a named hat is scaled and
        // shifted.
        val hat = addHat(head)
        if (hat != null) {
            val scale = if (hatIndex == ushanka) 1.3f else 1.5f
            hat.scaleX = scale
            hat.scaleY = scale
            hat.setX(hat.x + BEAR_HAT_SHIFT.x * gentleman.vectorScale)
            hat.setY(hat.y + BEAR_HAT_SHIFT.y * gentleman.vectorScale)
        }
    }

    /**
     * Adds clothing layers to the Body bone in a fixed order. A SHIRT_LONG coat adds both the
     * tshirt layer and its own shirtLong layer, and stripes apply only to these two coats.
     */
    private fun addBody(body: Armature) {
        val bodyBone = body.findBone("Body")
        val dob = bodyBone.display
        val container = dob as DisplayContainer
        if (coatIndex == COAT) {
            bodyBone.addWithLight("coat", coatColor)
        }
        if (coatIndex == WINTER_JACKET) {
            bodyBone.addWithLight("winterJacket", coatColor)
        }
        if (coatIndex == JACKET) {
            bodyBone.addWithLight("jacket", coatColor)
        }
        val isTShirt = coatIndex == TSHIRT || coatIndex == SHIRT_LONG
        if (isTShirt) {
            bodyBone.addWithLight("tshirt", coatColor)
        }
        if (isTShirt && stripedTShirt) {
            bodyBone.addWithLight("tShirtStripes", stripeColor)
        }
        if (coatIndex == SHIRT_LONG) {
            bodyBone.addWithLight("shirtLong", coatColor)
        }
        if (shirtCollar) {
            bodyBone.addWithLight("shirtCollar", coatColor)
        }
        if (shirtChest) {
            bodyBone.addWithColor("shirtChest", shirtColor)
        }
        if (bodyChest) {
            // randomiseAfter sets bodyChest whenever shirtCollar is set, so an open collar shows
            // chest skin in skinTone.
            bodyBone.addWithLight("bodyChest", skinTone)
        }
        if (tie) {
            bodyBone.addDobOrNull("tie")
        }
        if (bowTie) {
            bodyBone.addWithColor("bowTie", bowTieColor)
        }
        if (scarf) {
            addScarf(body)
        }
        if (buttons) {
            bodyBone.addDobOrNull("buttons")
        }
        // The SitFront view gets its pelvis from addPelvisFront instead, so it is excluded here;
        // COAT and WINTER_JACKET draw no pelvis layer.
        val usePelvis = !Strings.equal(body.name, "SitFront") && (coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET)
        if (usePelvis) {
            bodyBone.addWithLight("pelvis", pantsColor)
        }
    }

    /**
     * Sets a fixed skin tone and hair colour, hides the extra hand and umbrella bones, lays the
     * claus skin over every bone, then adds a face with beard and moustache.
     */
    private fun addClaus(body: Armature) {
        skinTone = 0xffffff
        hairColor = 0xeeeeee
        hideExtraBones(body)
        addSkin(body, CLAUS_SKIN)
        val head = body.findBone("Head")
        addFace(head)
        head.addWithColor("beard", hairColor)
        head.addWithColor("moustache", hairColor)
    }

    /**
     * Adds the face layers to the head bone: skin, brows in hair colour, at most one of glasses or
     * sunglasses chosen from the inherited glasses value, and an optional medMask layer.
     */
    private fun addFace(head: Bone) {
        head.addWithLight("skin", skinTone)
        head.addWithColor("brow", hairColor)
        if (glasses == ManBody.GLASSES) {
            head.addDobOrNull("glasses")
        } else if (glasses == ManBody.SUN_GLASSES) {
            head.addDobOrNull("sunglasses")
        }
        if (medMask) {
            head.addDobOrNull("medMask")
        }
    }

    /**
     * Hair is drawn only for HAIR; BALD draws nothing unless baldHair adds the baldHair layer.
     * Beard and moustache do not depend on the hair choice.
     */
    private fun addHair(head: Bone) {
        if (hairIndex == HAIR) {
            head.addWithColor("hair", hairColor)
        }
        if (baldHair) {
            head.addWithColor("baldHair", hairColor)
        }
        if (haveBeard) {
            head.addWithColor("beard", hairColor)
        }
        if (haveMoustache) {
            head.addWithColor("moustache", hairColor)
        }
    }

    /**
     * Dresses one arm, named by a side suffix. The code looks up "Hand"+side first, then
     * "Shoulder"+side with a required "Forearm"+side. If neither exists the side is skipped, which
     * lets addHands ask for sides that a view lacks.
     */
    private fun addHand(armature: Armature, side: String) {
        var hand: Bone? = armature.findBoneOrNull("Hand$side")
        var arm: Bone? = null
        var forearm: Bone?
        if (hand != null) {
            // When the hand is not swinging, the hand on the primary side is hidden and left
            // undressed.
            if (primaryHandBehavior != ManBody.HAND_MOTION) {
                if (Strings.equal(primaryHandSide, side)) {
                    hand.setVisible(false)
                    return
                }
            }
            if (handItem == DIPLOMAT) {
                hand.addWithLight("diplomat", handItemColor)
            }
            if (handItem == PORTFEL) {
                hand.addWithLight("portfel", handItemColor)
            }
            if (handItem == VIOLIN) {
                hand.addWithLight("violin", handItemColor)
            }
            forearm = null
        } else {
            hand = armature.findBoneOrNull("Shoulder$side")
            if (hand != null) {
                arm = hand
                forearm = armature.findBone("Forearm$side")
            } else {
                forearm = null
            }
        }
        if (hand == null) {
            return
        }
        // skinColor is the inherited field. Gloves recolour only the shoulder-bone path below; the
        // hand-bone paths keep skinTone.
        skinColor = skinTone
        if (gloves == 1) {
            skinColor = glovesColor
        }
        // On the shoulder path, long sleeves cover both arm and forearm, short sleeves cover the
        // arm but leave arm skin showing, and bare arms (0) show arm skin only. The forearm always
        // gets skin, in glove colour when gloved.
        if (arm != null) {
            if (sleeves == SLEEVE_LONG) {
                arm.addWithLight("sleeve", coatColor)
            }
            if (sleeves == SLEEVE_SHORT) {
                arm.addWithLight("shortSleeve", coatColor)
            }
            if (sleeves == 0 || sleeves == SLEEVE_SHORT) {
                arm.addWithLight("skin", skinColor)
            }
            if (sleeves == SLEEVE_LONG) {
                if (forearm != null) {
                    forearm.addWithLight("sleeve", coatColor)
                }
            }
            forearm?.addWithLight("skin", skinColor)
        } else {
            // When the hand bone's art has a shoulder child, shallow shoulder and forearm
            // containers are created, and each gets its sleeve layer before its skin layer.
            if (hand.getFbChildByName("shoulder") != null) {
                val shoulder = hand.addShallowDob("shoulder") as DisplayContainer
                val forearm1 = hand.addShallowDob("forearm") as DisplayContainer
                if (sleeves == SLEEVE_LONG) {
                    hand.addWithLight(shoulder, "sleeve", coatColor)
                } else if (sleeves == SLEEVE_SHORT) {
                    hand.addWithLight(shoulder, "shortSleeve", coatColor)
                }
                hand.addWithLight(shoulder, "skin", skinTone)
                if (sleeves == SLEEVE_LONG) {
                    hand.addWithLight(forearm1, "sleeve", coatColor)
                }
                hand.addWithLight(forearm1, "skin", skinTone)
            } else {
                // A plain hand bone gets its sleeve layer and then its skin directly.
                if (sleeves == SLEEVE_LONG) {
                    hand.addWithLight("sleeve", coatColor)
                } else if (sleeves == SLEEVE_SHORT) {
                    hand.addWithLight("shortSleeve", coatColor)
                }
                hand.addWithLight("skin", skinTone)
            }
        }
    }

    /**
     * HandDown is shown and dressed only for HAND_DOWN. Left, Right and Umbrella are always
     * attempted, and addHand skips any that this armature lacks.
     */
    private fun addHands(body: Armature) {
        val handDown = body.findBoneOrNull("HandDown")
        if (handDown != null) {
            handDown.setVisible(primaryHandBehavior == ManBody.HAND_DOWN)
            if (handDown.isVisible) {
                addHand(body, "Down")
            }
        }
        addHand(body, "Left")
        addHand(body, "Right")
        addHand(body, "Umbrella")
    }

    /**
     * Walks the hat names from index 1, so index 0 never matches and means no hat. The summer hat
     * is added untinted and every other hat in hatColor. If nothing matches, the inherited helmet
     * may be added instead; both that path and the no-hat path return null.
     */
    private fun addHat(head: Bone): DisplayObject? {
        for (i in 1 until HAT_NAMES.size) {
            val hat = HAT_NAMES[i]
            if (hatIndex != i) {
                continue
            }
            return if (i == SUMMER_HAT) {
                head.addDobOrNull(hat)
            } else {
                head.addWithColor(hat, hatColor)
            }
        }
        if (hasHelmet) {
            addHelmet(head)
        }
        return null
    }

    /**
     * Adds face, then hair, then hat, so the hat goes onto the head bone after the hair.
     */
    private fun addHead(body: Armature) {
        val head = body.findBone("Head")
        addFace(head)
        addHair(head)
        addHat(head)
    }

    /**
     * The "Leg"+side bone is required. If a Thigh bone exists, the thigh gets the pants colour.
     * Otherwise a thigh layer is tinted on the leg bone, and a shallow leg container is created to
     * hold the remaining layers.
     */
    private fun addLeg(body: Armature, side: String) {
        val foot = body.findBone("Leg$side")
        var thigh: Bone? = null
        var shallowLeg: DisplayContainer? = null
        thigh = body.findBoneOrNull("Thigh$side")
        if (thigh != null) {
            thigh.addWithLight(null, "pants", pantsColor)
        } else {
            foot.addDob("thigh").setColorLight(pantsColor)
            shallowLeg = foot.addShallowDob("leg") as DisplayContainer
        }
        if (pants) {
            foot.addWithLight(shallowLeg, "pants", pantsColor)
        }
        // Skin shows with SHOE or SHOE2 or when there are no long pants; boots under long pants
        // add neither a skin layer nor a shoe layer.
        if (shoeIndex == SHOE || shoeIndex == SHOE2 || !pants) {
            foot.addWithLight(shallowLeg, "skin", skinTone)
        }
        if (socks == 1) {
            foot.addWithColor(shallowLeg, "sock", socksColor)
        }
        if (shoeIndex == SHOE) {
            foot.addWithColor(shallowLeg, "shoe", shoeColor)
        }
        if (shoeIndex == SHOE2) {
            foot.addWithColor(shallowLeg, "shoe2", shoeColor)
        }
    }

    private fun addLegs(body: Armature) {
        addLeg(body, "Left")
        addLeg(body, "Right")
    }

    /**
     * Works like addClaus with the moroz skin, except that the extra hand and umbrella bones stay
     * visible; doCreateUmbrellaContent gives the umbrella the moroz skin as well.
     */
    private fun addMoroz(body: Armature) {
        skinTone = 0xffffff
        hairColor = 0xeeeeee
        addSkin(body, MOROZ_SKIN)
        val head = body.findBone("Head")
        addFace(head)
        head.addWithColor("beard", hairColor)
        head.addWithColor("moustache", hairColor)
    }

    /**
     * Runs only for the SitFront view: the PelvisFront bone is shown and tinted in pants colour
     * for a T-shirt, and hidden otherwise.
     */
    private fun addPelvisFront(armature: Armature) {
        val pelvisFront = armature.findBone("PelvisFront")
        val pelvisDob = pelvisFront.display as DisplayObject
        val visible = coatIndex == TSHIRT
        pelvisFront.setVisible(visible)
        if (!visible) {
            return
        }
        pelvisDob.setColorLight(pantsColor)
    }

    /**
     * Front, Back and SitFront views hang the scarf on the Head bone; other views hang it on the
     * Body bone.
     */
    private fun addScarf(body: Armature) {
        val boneWeNeed = if (Strings.equal(body.name, "Front") || Strings.equal(body.name, "Back") || Strings.equal(body.name, "SitFront")) {
            "Head"
        } else {
            "Body"
        }
        val bone = body.findBone(boneWeNeed)
        bone.addWithLight("scarf", scarfColor)
    }

    /**
     * Offers the named skin to each bone of the armature in turn through addDobOrNull.
     */
    private fun addSkin(armature: Armature, skin: String) {
        val boneList = armature.bones
        var i = 0
        val n = boneList.size
        while (i < n) {
            val bone = boneList[i]
            bone.addDobOrNull(skin)
            i++
        }
    }

    /**
     * Returns false for the cap, cup, baseball cap, panama, military hat and peaked hat, and true
     * for no hat and the other hats; randomiseAnyone uses it for the JACKET tie choice.
     */
    private fun canWearHatWithTie(): Boolean {
        return hatIndex != CAP && hatIndex != CUP && hatIndex != BASEBALL_CAP && hatIndex != PANAMA && hatIndex != MILITARY_HAT && hatIndex != PEAKED_HAT
    }

    /**
     * Returns the weight for one coat at the current temperature. At 10 degrees COAT and
     * WINTER_JACKET share mapRange(10,5,16,1,0) ≈ 0.55. At 21.5 degrees TSHIRT gives 0.5.
     * SHIRT_LONG falls from 1 at 15 degrees to 0 at 25, and JACKET rises from 0 at 8 degrees to 1
     * at 15. Any other index gives 0.
     */
    private fun getCoatP(index: Int): Float {
        val coatPTop = MathUtil.mapRange(myTemperature, 5f, 16f, 1f, 0f)
        if (index == COAT) {
            return coatPTop
        }
        if (index == WINTER_JACKET) {
            return coatPTop
        }
        if (index == TSHIRT) {
            return MathUtil.mapRange(myTemperature, 18f, 25f, 0f, 1f)
        }
        if (index == SHIRT_LONG) {
            return MathUtil.mapRange(myTemperature, 15f, 25f, 1f, 0f)
        }
        return if (index == JACKET) {
            MathUtil.mapRange(myTemperature, 8f, 15f, 0f, 1f)
        } else 0f
    }

    /**
     * The chance of replacing the hat with none rises with warmth: 0.8 * 0.5 = 0.4 at 15 degrees,
     * and 0 at 0 degrees.
     */
    private fun getNoHatP(): Float {
        val value = MathUtil.mapRange(myTemperature, 0f, 30f, 0f, 1f)
        return 0.8f * value
    }

    /**
     * Uses findBone, so the armature needs HandDown, HandUmbrella and Umbrella bones; only Bear
     * and Claus call it.
     */
    private fun hideExtraBones(armature: Armature) {
        armature.findBone("HandDown").setVisible(false)
        armature.findBone("HandUmbrella").setVisible(false)
        armature.findBone("Umbrella").setVisible(false)
    }

    /**
     * Fills each choice still at -1 after the role picker, so values set by the picker or from
     * outside are kept. A carried item turns an unset hand behaviour into HAND_DOWN; otherwise it
     * becomes HAND_MOTION. Sleeves are chosen before gloves and socks come last, because gloves
     * read sleeves and socks read shoeIndex and pants.
     */
    private fun randomiseAfter() {
        randomiseGlasses()
        randomiseMedMask()
        if (handItem == -1) {
            handItem = handItemRandomiser.next()
        }
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = ManBody.HAND_MOTION
            if (handItem != 0) {
                primaryHandBehavior = ManBody.HAND_DOWN
            }
        }
        if (coatIndex == COAT) {
            buttons = Math.random() < 0.5
        }
        if (sleeves == -1) {
            randomiseSleeves()
        }
        if (gloves == -1) {
            randomiseGloves()
        }
        if (shirtCollar) {
            bodyChest = true
        }
        if (tie || bowTie) {
            shirtChest = true
        }
        pelvis = coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET
        if (socks == -1) {
            randomiseSocks()
        }
    }

    /**
     * Outfit for roles without their own picker. The hat comes from randomiseHat and the coat is
     * weighted by temperature, with the T-shirt weight multiplied by four (2 at 21.5 degrees). The
     * COAT slot is never weighted here.
     */
    private fun randomiseAnyone() {
        randomiseHat()
        pCoat.fill(0f)
        pCoat[WINTER_JACKET] = getCoatP(WINTER_JACKET)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[JACKET] = getCoatP(JACKET)
        pCoat[TSHIRT] = 4 * getCoatP(TSHIRT)
        coatIndex = RandomUtil.pickIndex(pCoat)
        // T-shirt colours come from the child palette, other coats from the man palette.
        val coatItems = if (coatIndex == TSHIRT) ChildColor.COAT else ManColor.COAT
        coatColor = ColorUtil.pickRandom(coatItems)
        if (coatIndex == COAT) {
            tie = true
        } else if (coatIndex == JACKET) {
            if (canWearHatWithTie()) {
                // A jacket gets a tie half the time when the hat allows one. Failing that, it gets
                // a bow tie when 0.1 < random, about 90% of the remaining cases. With neither, it
                // gets an open shirt collar.
                tie = 0.5 < Math.random()
                if (!tie) {
                    bowTie = 0.1 < Math.random()
                    bowTieColor = ColorUtil.pickRandom(ManColor.BOW_TIE)
                }
            }
            if (!tie && !bowTie) {
                shirtCollar = true
            }
        } else if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5
            stripedTShirt = Math.random() < 0.1
            stripeColor = ColorUtil.pickRandom(ChildColor.COAT)
        } else if (coatIndex == SHIRT_LONG) {
            shirtCollar = Math.random() < 0.5
        }
        // The scarf chance falls from 0.5 at 0 degrees to 0 at 8 degrees, so it is 0.25 at 4
        // degrees. Half of all scarves copy the hat colour.
        val scarfP = 0.5f * MathUtil.mapRange(myTemperature, 0f, 8f, 1f, 0f)
        scarf = Math.random() < scarfP
        scarfColor = if (Math.random() < 0.5) {
            ColorUtil.pickRandom(ManColor.SCARF)
        } else {
            hatColor
        }
        // Only T-shirt wearers may go without long pants; in that case pantsColor comes from the
        // child coat palette.
        pants = true
        if (coatIndex == TSHIRT) {
            pants = randomisePants()
        }
        pantsColor = if (pants) {
            ColorUtil.pickRandom(ManColor.PANTS)
        } else {
            ColorUtil.pickRandom(ChildColor.COAT)
        }
        // The SHOE weight never falls below 0.01 at 5 degrees or colder, so it stays non-zero;
        // shoe colours come from the sneakers palette above 10 degrees.
        pShoe[SHOE] = MathUtil.mapRange(myTemperature, 5f, 15f, 0.01f, 1f)
        shoeIndex = RandomUtil.pickIndex(pShoe)
        val shoeItems = if (myTemperature > 10) ManColor.SNEAKERS else ManColor.BUSINESS_SHOES
        shoeColor = ColorUtil.pickRandom(shoeItems)
    }

    /**
     * Skin runs before hair because randomiseHair forces hair colour to 0 for skin tone 0x555555.
     */
    private fun randomiseBefore() {
        randomiseSkin()
        randomiseHair()
        randomiseUmbrella()
    }

    /**
     * Biker: the no-hat weight grows with warmth next to fixed cup and military hat weights. An
     * unset hatColor (-1) takes the same dark tone used for coat and pants. The coat is a long
     * shirt or a T-shirt, shorts are possible by temperature, and shoes are SHOE2.
     */
    private fun randomiseBiker() {
        pHat.fill(0f)
        pHat[0] = MathUtil.mapRange(myTemperature, 5f, 25f, 0f, 1f)
        pHat[CUP] = 1f
        pHat[MILITARY_HAT] = 0.5f
        hatIndex = RandomUtil.pickIndex(pHat)
        if (hatColor == -1) {
            hatColor = 0x303030
        }
        pCoat.fill(0f)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[TSHIRT] = getCoatP(TSHIRT)
        coatIndex = RandomUtil.pickIndex(pCoat)
        coatColor = 0x303030
        pants = randomisePants()
        pantsColor = 0x303030
        shoeIndex = SHOE2
        shoeColor = ColorUtil.pickRandom(ManColor.BUSINESS_SHOES)
    }

    /**
     * Bubba wears the summer hat 90% of the time, a striped collared T-shirt, no long pants and
     * sneakers. No hat colour is picked, since addHat draws the summer hat untinted.
     */
    private fun randomiseBubba() {
        hatIndex = if (Math.random() < 0.1) 0 else SUMMER_HAT
        coatIndex = TSHIRT
        coatColor = ColorUtil.pickRandom(ManColor.BUBBA_TSHIRT)
        shirtCollar = true
        stripedTShirt = true
        stripeColor = ColorUtil.pickRandom(ManColor.BUBBA_STRIPES)
        pants = false
        pantsColor = 0xeeeeee
        shoeIndex = SHOE
        shoeColor = ColorUtil.pickRandom(ManColor.SNEAKERS)
    }

    /**
     * Capitalist: hat, cylinder and cap are weighted by temperature (1, 1 and 0.667 at 5 degrees),
     * and only the COAT slot gets a coat weight.
     */
    private fun randomiseCapitalist() {
        pHat.fill(0f)
        pHat[HAT] = MathUtil.mapRange(myTemperature, 5f, 25f, 1f, 0f)
        pHat[CYLINDER] = MathUtil.mapRange(myTemperature, 5f, 25f, 1f, 0f)
        pHat[CAP] = MathUtil.mapRange(myTemperature, -5f, 10f, 0f, 1f)
        hatIndex = RandomUtil.pickIndex(pHat)
        if (hatColor == -1) {
            hatColor = ColorUtil.pickRandom(ManColor.BUSINESS_HAT)
        }
        pCoat.fill(0f)
        pCoat[COAT] = getCoatP(COAT)
        coatIndex = RandomUtil.pickIndex(pCoat)
        coatColor = ColorUtil.pickRandom(ManColor.COAT)
        if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5
            if (!shirtCollar) {
                tie = 0.5 < Math.random()
            }
        }
        // Whatever the coat, a tie is set half the time, otherwise a bow tie when 0.1 < random;
        // shirtChest follows either one.
        if (Math.random() < 0.5) {
            tie = true
        } else {
            bowTie = 0.1 < Math.random()
        }
        shirtChest = tie || bowTie
        pants = true
        pantsColor = ColorUtil.pickRandom(ManColor.PANTS)
        shoeIndex = SHOE
        shoeColor = ColorUtil.pickRandom(ManColor.BUSINESS_SHOES)
    }

    /**
     * Bare arms (sleeves 0) never get gloves. Otherwise the glove chance falls from 1 at -5
     * degrees to 0 at 15, so it is 0.5 at 5 degrees. Glove colour copies either the hat colour or
     * the coat colour.
     */
    private fun randomiseGloves() {
        gloves = 0
        if (sleeves != 0) {
            val glovesP = MathUtil.mapRange(myTemperature, -5f, 15f, 1f, 0f)
            gloves = if (Math.random() < glovesP) 1 else 0
        }
        if (gloves != 0) {
            glovesColor = if (Math.random() < 0.5) {
                hatColor
            } else {
                coatColor
            }
        }
    }

    /**
     * Picks HAIR with weight 0.9 and BALD with 0.1, using pHat slots 0 and 1 as scratch weights;
     * half of bald men get the baldHair layer. Beard and moustache each have a 10% chance on their
     * own.
     */
    private fun randomiseHair() {
        val hairColors = ManColor.HAIR
        hairColor = RandomUtil.pickInt(hairColors)
        if (skinTone == 0x555555) {
            hairColor = 0
        }
        pHat.fill(0f)
        pHat[HAIR] = 0.9f
        pHat[BALD] = 0.1f
        hairIndex = RandomUtil.pickIndex(pHat)
        if (hairIndex == BALD) {
            baldHair = Math.random() < 0.5
        }
        haveBeard = Math.random() < 0.1
        haveMoustache = Math.random() < 0.1
        hairColor = ColorUtil.pickRandom(hairColors)
        if (skinTone == 0x555555) {
            hairColor = 0
        }
    }

    /**
     * Picks a hat only while hatIndex is -1; otherwise it keeps the hat and picks only a colour,
     * which is how addBear uses it. Hat weights are filled only for role 0: at 22 degrees the
     * baseball cap, panama and peaked hat get 0.8 each and the summer hat 0.4, next to a fixed 0.5
     * for the military hat. getNoHatP can still replace the result with no hat.
     */
    private fun randomiseHat() {
        var h = hatIndex
        if (h == -1) {
            pHat.fill(0f)
            if (gentleman.role == 0) {
                pHat[MILITARY_HAT] = 0.5f
                pHat[HAT] = MathUtil.mapRange(myTemperature, 5f, 16f, 1f, 0f)
                pHat[CAP] = MathUtil.mapRange(myTemperature, -5f, 10f, 0f, 1f)
                val capP = MathUtil.mapRange(myTemperature, 10f, 25f, 0f, 1f)
                pHat[BASEBALL_CAP] = capP
                pHat[PANAMA] = capP
                pHat[PEAKED_HAT] = capP
                pHat[SUMMER_HAT] = MathUtil.mapRange(myTemperature, 20f, 25f, 0f, 1f)
                pHat[CUP] = MathUtil.mapRange(myTemperature, 5f, 16f, 1f, 0f)
                pHat[USHANKA] = MathUtil.mapRange(myTemperature, -5f, 0f, 1f, 0f)
            }
            h = RandomUtil.pickIndex(pHat)
            if (Math.random() < getNoHatP()) {
                h = 0
            }
            hatIndex = h
        }
        // Cylinder, hat and cap use the business palette. The military hat uses the business
        // palette, switched to the military palette 20% of the time. Ushanka and cup use the
        // ushanka palette, and all others, including no hat, use the baseball cap palette.
        var hatColors = ManColor.BASEBALL_CAP
        if (h == CYLINDER || h == HAT || h == CAP) {
            hatColors = ManColor.BUSINESS_HAT
        } else if (h == MILITARY_HAT) {
            hatColors = ManColor.BUSINESS_HAT
            if (Math.random() < 0.2) {
                hatColors = ManColor.MILITARY
            }
        } else if (h == USHANKA || h == CUP) {
            hatColors = ManColor.USHANKA
        }
        hatColor = ColorUtil.pickRandom(hatColors)
    }

    /**
     * True means long pants; the chance falls from 1 at 10 degrees to 0 at 30, so it is 0.5 at 20.
     */
    private fun randomisePants(): Boolean {
        val pantsP = MathUtil.mapRange(myTemperature, 10f, 30f, 1f, 0f)
        return Math.random() < pantsP
    }

    /**
     * Every coat except the T-shirt gets long sleeves; a T-shirt gets bare arms 20% of the time
     * and short sleeves otherwise.
     */
    private fun randomiseSleeves() {
        sleeves = SLEEVE_LONG
        if (coatIndex == TSHIRT) {
            sleeves = if (Math.random() < 0.2) 0 else SLEEVE_SHORT
        }
    }

    /**
     * Because && binds tighter than ||, socks are considered for SHOE, or for SHOE2 only without
     * long pants; then 30% get socks. In every other case socks stays -1.
     */
    private fun randomiseSocks() {
        if (shoeIndex == SHOE || shoeIndex == SHOE2 && !pants) {
            socks = if (Math.random() < 0.3) 1 else 0
            socksColor = ColorUtil.pickRandom(ManColor.SOCKS)
        }
    }

    /**
     * Soldier: one military colour is shared by the hat (if unset), the coat and the pants, and
     * the hat is the military hat 90% of the time. Coats are weighted like randomiseAnyone, but
     * with COAT in place of the jacket and the winter jacket.
     */
    private fun randomiseSoldier() {
        val militaryColor = ColorUtil.pickRandom(ManColor.MILITARY)
        hatIndex = if (Math.random() < 0.1) 0 else MILITARY_HAT
        if (hatColor == -1) {
            hatColor = militaryColor
        }
        pCoat.fill(0f)
        pCoat[COAT] = getCoatP(COAT)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[TSHIRT] = 4 * getCoatP(TSHIRT)
        coatIndex = RandomUtil.pickIndex(pCoat)
        coatColor = militaryColor
        if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5
            if (!shirtCollar) {
                tie = 0.5 < Math.random()
            }
        }
        pants = true
        pantsColor = militaryColor
        shoeIndex = SHOE
        shoeColor = ColorUtil.pickRandom(ManColor.BUSINESS_SHOES)
    }

    /**
     * Summer costume: one colour covers the jacket, pants, shoes and an unset hat. The four hats
     * have equal weight before the no-hat override. A bow tie comes when 0.8 < random (20%);
     * otherwise the collar is open.
     */
    private fun randomiseSummerCostume() {
        val color = ColorUtil.pickRandom(ManColor.SUMMER_COSTUME)
        pHat.fill(0f)
        pHat[HAT] = 1f
        pHat[PANAMA] = 1f
        pHat[CAP] = 1f
        pHat[SUMMER_HAT] = 1f
        val h = RandomUtil.pickIndex(pHat)
        hatIndex = if (Math.random() < getNoHatP()) 0 else h
        if (hatColor == -1) {
            hatColor = color
        }
        coatIndex = JACKET
        coatColor = color
        bowTie = 0.8 < Math.random()
        bowTieColor = ColorUtil.pickRandom(ManColor.BOW_TIE)
        if (!bowTie) {
            shirtCollar = true
        }
        pants = true
        pantsColor = color
        shoeIndex = SHOE
        shoeColor = color
    }

    /**
     * Train engineer: always the military hat and everything in one dark tone, with a long shirt
     * or a T-shirt by temperature and shorts possible through randomisePants.
     */
    private fun randomiseTrainEngineer() {
        hatIndex = MILITARY_HAT
        if (hatColor == -1) {
            hatColor = 0x303030
        }
        pCoat.fill(0f)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[TSHIRT] = getCoatP(TSHIRT)
        coatIndex = RandomUtil.pickIndex(pCoat)
        coatColor = 0x303030
        pants = randomisePants()
        pantsColor = 0x303030
        shoeIndex = SHOE2
        shoeColor = 0x303030
    }

    private fun randomiseUmbrella() {
        umbrellaBackground = ColorUtil.pickRandom(ManColor.UMBRELLA)
    }

    /**
     * Removes every costume skin from each bone's container, so ordinary gentlemen show none of
     * them; bones whose display is not a container are skipped.
     */
    private fun removeSkins(body: Armature) {
        val boneList = body.bones
        var i = 0
        val n = boneList.size
        while (i < n) {
            val bone = boneList[i]
            if (bone.display is DisplayContainer) {
                val dob = bone.display as DisplayContainer?
                var j = 0
                val nj = SKINS.size
                while (j < nj) {
                    val skin = dob!!.getChildByNameOrNull(SKINS[j])
                    if (skin != null) {
                        val skinParent = skin.parent
                        skinParent?.removeChild(skin)
                    }
                    j++
                }
            }
            i++
        }
    }

    /**
     * Bear, Moroz and Claus get only their costume and return early. Every other role has costume
     * skins removed, then gets head, body, the SitFront pelvis, hands and legs, in that order.
     */
    override fun buildArmature(name: String): Armature {
        val armature = super.buildArmature(name)
        val role = gentleman.role
        if (role == Gentleman.BEAR) {
            addBear(armature)
            return armature
        }
        if (role == Gentleman.MOROZ) {
            addMoroz(armature)
            return armature
        }
        if (role == Gentleman.CLAUS) {
            addClaus(armature)
            return armature
        }
        removeSkins(armature)
        addHead(armature)
        addBody(armature)
        if (Strings.equal(armature.name, "SitFront")) {
            addPelvisFront(armature)
        }
        addHands(armature)
        addLegs(armature)
        return armature
    }

    /**
     * The umbrella content is the moroz skin for Moroz; other roles use the base content.
     */
    override fun doCreateUmbrellaContent(bone: Bone, container: DisplayContainer?) {
        if (gentleman.role == Gentleman.MOROZ) {
            bone.addDob(container, MOROZ_SKIN)
        } else {
            super.doCreateUmbrellaContent(bone, container)
        }
    }

    /**
     * HAND_DOWN names the separate HandDown bone; other behaviours join "Hand" with the side from
     * getPrimaryHandSide.
     */
    override fun getPrimaryHandName(armature: Armature): String {
        return if (primaryHandBehavior == ManBody.HAND_DOWN) "HandDown" else "Hand" + getPrimaryHandSide(armature)
    }

    /**
     * Profile and Front views hold the umbrella in the primary hand. Other views use the opposite
     * side, computed from myArmature rather than from the armature passed in.
     */
    override fun getUmbrellaSideHandName(armature: Armature): String {
        return if (Strings.equal(armature.name, "Profile") || Strings.equal(armature.name, "Front")) {
            getPrimaryHandName(armature)
        } else "Hand" + if (Strings.equal(getPrimaryHandSide(myArmature), "Left")) "Right" else "Left"
    }

    override fun randomise() {
        // The temperature is stored before the early return, so addBear, which runs later in
        // buildArmature, still sees it.
        myTemperature = gentleman.weather.temperature.value
        val role = gentleman.role

        if (role == Gentleman.BEAR || role == Gentleman.MOROZ || role == Gentleman.CLAUS) {
            return
        }
        randomiseBefore()

        when {
            role == Gentleman.CAPITALIST -> {
                randomiseCapitalist()
            }
            role == Gentleman.SOLDIER -> {
                randomiseSoldier()
            }
            role == Gentleman.BUBBA -> {
                randomiseBubba()
            }
            role == Gentleman.SUMMER_COSTUME -> {
                randomiseSummerCostume()
            }
            role == Gentleman.BIKER -> {
                randomiseBiker()
            }
            role == Gentleman.TRAIN_ENGINEER -> {
                randomiseTrainEngineer()
            }
            else -> {
                randomiseAnyone()
            }
        }

        randomiseAfter()
    }

    companion object {
        const val BEAR_SKIN = "bear"
        const val MOROZ_SKIN = "moroz"
        const val CLAUS_SKIN = "claus"
        /**
         * The costume skins that removeSkins strips from ordinary gentlemen.
         */
        private val SKINS = arrayOf(BEAR_SKIN, MOROZ_SKIN, CLAUS_SKIN)
        private val BEAR_HAT_SHIFT = Point(-5.25f, -3.5874999f)
        /**
         * Each X_COUNT++ hands out the next index and leaves the counter at the array size, so
         * HAIR is 0, BALD is 1 and HAIR_COUNT is 2.
         */
        private var HAIR_COUNT = 0
        private val HAIR = HAIR_COUNT++
        private val BALD = HAIR_COUNT++

        // index 0 means no hat
        private var HAT_COUNT = 1
        /**
         * Hat indices run from CUP at 1 to SUMMER_HAT at 10, leaving HAT_COUNT at 11: one per
         * HAT_NAMES entry, in the same order.
         */
        private val CUP = HAT_COUNT++
        private val CAP = HAT_COUNT++
        private val HAT = HAT_COUNT++
        private val USHANKA = HAT_COUNT++
        private val BASEBALL_CAP = HAT_COUNT++
        private val CYLINDER = HAT_COUNT++
        private val PANAMA = HAT_COUNT++
        private val MILITARY_HAT = HAT_COUNT++
        private val PEAKED_HAT = HAT_COUNT++
        val SUMMER_HAT = HAT_COUNT++

        private val HAT_NAMES = arrayOf("no", "cup", "cap", "hat", "ushanka", "baseballHat", "cylinder", "panama", "militaryHat", "peakedHat", "summerHat")
        /**
         * TSHIRT is 0, SHIRT_LONG 1, JACKET 2, COAT 3 and WINTER_JACKET 4; COAT_COUNT ends at 5
         * and sizes pCoat.
         */
        private var COAT_COUNT = 0
        private val TSHIRT = COAT_COUNT++
        private val SHIRT_LONG = COAT_COUNT++
        private val JACKET = COAT_COUNT++
        private val COAT = COAT_COUNT++
        private val WINTER_JACKET = COAT_COUNT++
        var SLEEVE_LONG = 1
        /**
         * Sleeve codes; 0 means bare arms and -1 means not chosen.
         */
        var SLEEVE_SHORT = 2
        /**
         * Starts at 1 so that 0 stays free for an empty hand: DIPLOMAT is 1, PORTFEL 2 and VIOLIN
         * 3.
         */
        private var HAND_ITEM_COUNT = 1
        val DIPLOMAT = HAND_ITEM_COUNT++
        val PORTFEL = HAND_ITEM_COUNT++
        val VIOLIN = HAND_ITEM_COUNT++
        private var SHOE_COUNT = 0
        /**
         * BOOT is 0, SHOE 1 and SHOE2 2; SHOE_COUNT ends at 3 and sizes pShoe.
         */
        private val BOOT = SHOE_COUNT++
        private val SHOE = SHOE_COUNT++
        private val SHOE2 = SHOE_COUNT++

        const val SIT_FRONT_POSTURE_COUNT = 9
        const val SIT_FRONT_POSTURE_NEWSPAPER_INDEX = 5
    }

    /**
     * Pushes this class's sitting-posture counts into the base class.
     */
    init {
        this.gentleman = gentleman
        sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT
        sitFrontPostureNewspaperIndex = SIT_FRONT_POSTURE_NEWSPAPER_INDEX
    }
}
