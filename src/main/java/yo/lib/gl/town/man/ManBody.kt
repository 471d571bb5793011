/*
 * Gives a town man his look and keeps his armature in step with what he holds, building on
 * ArmatureBody. Fields hold his colours and gear, and the randomise methods fill some of them in:
 * skin, glasses, medical mask and sitting posture. Armatures built here are mirrored when their
 * view is sideways. reflectUmbrellaState runs after each armature change and each time he sits
 * down. It shows the umbrella bones or the free hand to match the man's umbrella state.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone

import rs.lib.mp.color.ColorUtils
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.math.RandomUtil

import shared.lib.app.model.location.LocationModelHolder
import yo.lib.gl.town.creature.ArmatureBody
import yo.lib.mp.model.location.LocationInfos

@Suppress("LeakingThis")
open class ManBody(
    @JvmField protected val man: Man,
    armatureFactory: ArmatureFactory,
) : ArmatureBody(man, armatureFactory) {

    /**
     * Each constant takes the counter's current value and then raises it, so HAND_MOTION is 0,
     * HAND_DOWN is 1 and HAND_BEHAVIOR_COUNT ends at 2; likewise GLASSES is 0 and SUN_GLASSES is
     * 1.
     */
    companion object {
        const val SIT_ARMATURE = "Sit"
        const val BIKE_ARMATURE = "Bike"

        @JvmField
        val ARMATURE_NAMES = arrayOf("Profile", "Front", "Back")

        @JvmField
        protected var HAND_BEHAVIOR_COUNT = 0

        @JvmField
        val HAND_MOTION: Int = HAND_BEHAVIOR_COUNT++

        @JvmField
        val HAND_DOWN: Int = HAND_BEHAVIOR_COUNT++

        var GLASSES_COUNT = 0
        val GLASSES = GLASSES_COUNT++

        val SUN_GLASSES = GLASSES_COUNT++

    }

    @JvmField
    var backpack = false

    @JvmField
    protected var hasHelmet = false

    @JvmField
    var helmetGlass = false

    @JvmField
    var helmetVisor = false

    private var invisibleMan = false

    @JvmField
    protected var medMask = false

    @JvmField
    var newspaper = false

    @JvmField
    protected var primaryHandSide: String? = null

    @JvmField
    var sitFrontPostureCount = 0

    var v = ColorUtils.createColorTransform()

    @JvmField
    var skinTone = -1

    @JvmField
    var skinColor = 0xffffff

    @JvmField
    var hairColor = 0xffffff

    @JvmField
    var hatIndex = -1

    @JvmField
    var hatColor = -1

    @JvmField
    var coatColor = 0xffffff

    @JvmField
    var shirtColor = 0xffffff

    @JvmField
    var shoeColor = 0xffffff

    @JvmField
    var umbrellaBackground = 0xffffff

    @JvmField
    var umbrellaForeground = 0xffffff

    @JvmField
    var umbrellaStyle = "plain"

    @JvmField
    var primaryHandBehavior = -1

    @JvmField
    var sitFrontPostureIndex = -1

    @JvmField
    var sitFrontPostureNewspaperIndex = -1

    /**
     * Glasses kind, GLASSES or SUN_GLASSES.

     * -1 - has no glasses
     */
    @JvmField
    protected var glasses = -1

    /**
     * The index becomes the frame label to stop on, so index 2 goes to label "2". Umbrella state
     * is then set again because the armature has just changed.
     */
    private fun enterSitPosture(index: Int) {
        selectArmature("SitFront")
        currentArmature.getAnimation().gotoAndStop("" + index)
        reflectUmbrellaState()
    }

    /**
     * Returns 0x555555 with a probability equal to the selected location's displayScale, otherwise
     * 0xffffff; throws if the selected id has no location info.
     */
    private fun randomiseSkinToneColor() = checkNotNull(LocationInfos.get(LocationModelHolder.get().getSelectedId())).let {
        if (Math.random() < it.displayScale) 0x555555 else 0xffffff
    }

    /*
    Update switcher between 'plain' and other types of umbrella.
    */
    private fun updateUmbrellaBody(container: DisplayContainer) {
        val plainVisible = umbrellaStyle == "plain"
        // A child named "plain" must exist, since the non-null cast throws on a missing child.
        val plain = container.getChildByNameOrNull("plain") as DisplayObject
        plain.setVisible(plainVisible)
        if (plainVisible) {
            val colorTransform = plain.requestColorTransform()
            ColorUtils.setColor(colorTransform, umbrellaBackground)
            plain.applyColorTransform()
        }
    }

    /**
     * Builds a helmet container on the head bone with a lit "color" part tinted by hatColor, then
     * adds a visor and glass only when their flags are set.
     */
    protected fun addHelmet(head: Bone) {
        val container = head.addShallowDob("helmet") as DisplayContainer
        head.addWithLight(container, "color", hatColor)
        if (helmetVisor) {
            head.addDob(container, "visor")
        }
        if (helmetGlass) {
            head.addDob(container, "glass")
        }
    }

    /**
     * Creates armature with given name
     */
    override fun buildArmature(name: String): Armature {
        val result = armatureFactory.buildArmature(name)
        // The hand side is recorded from each armature as it is built.
        primaryHandSide = getPrimaryHandSide(result)
        // Front, Back and SitFront keep their facing; any other armature, such as Profile, Sit or
        // Bike, has its scaleX negated, which flips it horizontally.
        val rotationMatters = name != "Front" && name != "Back" && name != "SitFront"
        if (rotationMatters) {
            val display = result.getDisplay()
            display.setScaleX(display.getScaleX() * -1)
        }
        return result
    }

    override fun doAfterArmatureChange() {
        // Umbrella handling below needs an armature, so a missing one is an error here.
        if (myArmature == null) throw RuntimeException("Armature is null")
        reflectUmbrellaState()
    }

    protected open fun doCreateUmbrellaContent(bone: Bone, container: DisplayContainer?) {
        val bodyDob = bone.addDob(container, "body") as DisplayContainer
        bone.addDob(container, "handle")
        updateUmbrellaBody(bodyDob)
    }

    protected open fun getPrimaryHandName(armature: Armature): String {
        return "Hand" + getPrimaryHandSide(armature)
    }

    /**
     * Front gives "Right" and every other armature gives "Left".
     */
    protected fun getPrimaryHandSide(armature: Armature): String {
        val name = armature.name
        return if (name == "Front") "Right" else "Left"
    }

    /**
     * Profile returns the primary hand. Other armatures return the opposite hand of the current
     * armature, so Back gives "HandRight" and Front gives "HandLeft".
     */
    protected open fun getUmbrellaSideHandName(armature: Armature): String {
        val name: String
        if (armature.name == "Profile") {
            name = getPrimaryHandName(armature)
        } else {
            name = "Hand" + if (getPrimaryHandSide(myArmature) == "Left") "Right" else "Left"
        }
        return name
    }

    fun hasHelmet(): Boolean {
        return hasHelmet
    }

    open fun randomise() {
        // There is a 0.5% chance he is invisible. Skin tone is only set if it is still unset.
        invisibleMan = Math.random() < 0.005
        randomiseSkin()
    }

    protected fun randomiseGlasses() {
        // Plain glasses are decided first, at 20%. Otherwise the sunglasses chance depends on the
        // clouds: clear 0.3, fair 0.2, partlyCloudy 0.1, anything else 0.05. On a clear day that
        // gives 0.8 × 0.3 = 0.24 overall. If neither draw hits, glasses keeps its previous value.
        if (Math.random() < 0.2) {
            glasses = GLASSES
            return
        }

        val lv = man.weather.sky.clouds
        var chance = 0.05f
        if (lv.value == "clear") {
            chance = 0.3f
        }
        if (lv.value == "fair") {
            chance = 0.2f
        }
        if (lv.value == "partlyCloudy") {
            chance = 0.1f
        }
        if (Math.random() < chance) {
            glasses = SUN_GLASSES
        }
    }

    /**
     * Randomly decides whether the man wears a medical mask
     */
    protected fun randomiseMedMask() {
        val context = man.landscapeView.context
        medMask = context.isMaskAllowed() && Math.random() < context.maskChance
    }

    fun randomiseSitPosture(newspaper: Boolean = false) {
        // A newspaper is only used when a newspaper posture index is set. A fixed
        // sitFrontPostureIndex beats a random pick, and -1 means an index drawn between 0 and
        // sitFrontPostureCount.
        this.newspaper = newspaper && this.sitFrontPostureNewspaperIndex != -1
        var index: Int
        if (this.newspaper) {
            index = sitFrontPostureNewspaperIndex
        } else {
            index = sitFrontPostureIndex
            if (index == -1) index = RandomUtil.nextInt(0, sitFrontPostureCount)
        }
        enterSitPosture(index)
        val newspaperBone = myArmature.findBoneOrNull("Newspaper")
        if (newspaperBone != null) {
            newspaperBone.setVisible(this.newspaper)
        }
    }

    protected fun randomiseSkin() {
        // A tone that is already set is kept, so repeated randomising never changes it.
        if (skinTone != -1) return
        skinTone = randomiseSkinToneColor()
    }

    /**
     * Update a state of the man/armature to reflect current umbrella selection state.
     */
    fun reflectUmbrellaState() {
        // This does nothing until an armature exists.
        if (myArmature == null) return
        // The umbrella shows only when it is both selected and holdable, and then the free side
        // hand is hidden.
        val isUmbrellaAvailable = man.isUmbrellaSelected && man.canHoldUmbrella
        val isSit = myArmature?.name == "SitFront"

        val sideHandName = getUmbrellaSideHandName(myArmature)
        var sideHand = myArmature.findBoneOrNull(sideHandName)
        if (sideHand != null) {
            sideHand.setVisible(!isUmbrellaAvailable)
        } else if (isSit) {
            // sitting without a side hand bone: hide the right forearm and shoulder instead
            myArmature.findBone("ForearmRight").setVisible(!isUmbrellaAvailable)
            myArmature.findBone("ShoulderRight").setVisible(!isUmbrellaAvailable)
        }


        // Armatures without a HandUmbrella bone need nothing more.
        var handUmbrella = myArmature.findBoneOrNull("HandUmbrella") ?: return
        handUmbrella.setVisible(isUmbrellaAvailable)

        // A separate Umbrella bone, when present, takes over as the host for the umbrella display.
        var umbrella = myArmature.findBoneOrNull("Umbrella")
        if (umbrella != null) {
            umbrella.setVisible(isUmbrellaAvailable)
            handUmbrella = umbrella
        }

        // If the host has an "umbrella" slot, the content goes into a container of that name,
        // reused if it is already there.
        val umbrellaSlot = handUmbrella.getFbChildByName("umbrella")
        var umbrellaContainer: DisplayContainer? = null
        if (umbrellaSlot != null) {
            var handDob = handUmbrella.getDisplay() as DisplayContainer
            umbrellaContainer = handDob.getChildByNameOrNull("umbrella") as DisplayContainer?
            if (umbrellaContainer == null) {
                umbrellaContainer = handUmbrella.addShallowDob("umbrella") as DisplayContainer
            }
        }

        // A "body" child in either place means the content was built on an earlier call, so this
        // repeated call does not add it twice.
        if (umbrellaContainer != null && umbrellaContainer.getChildByNameOrNull("body") != null) return
        if ((handUmbrella.getDisplay() as DisplayContainer).getChildByNameOrNull("body") != null) return

        doCreateUmbrellaContent(handUmbrella, umbrellaContainer)
    }

    fun selectHelmet() {
        // A helmet always uses hat index 0.
        hatIndex = 0
        hasHelmet = true
    }

}
