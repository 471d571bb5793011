/*
 * Dresses one bone by moving named pieces from its wardrobe, a container kept out of the display
 * tree, onto its display or into shallow containers. A piece moved once is gone from the wardrobe,
 * so asking for it again yields null or a placeholder. addShallowDob must run before pieces are
 * taken into its container, since take finds the group's wardrobe through that container.
 */
package dragonBones

import rs.lib.mp.color.ColorUtils
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject

/**
 * One bone of an [Armature]: a container in the armature's display tree. The bone's symbol holds
 * every piece it may wear (skin, hats, coats...); the bone starts bare and a body dresses it by
 * moving pieces from that wardrobe onto its display, into the bone itself or into a shallow
 * container made for a group of pieces (a helmet, an umbrella, a leg).
 */
class Bone(val name: String, private val wardrobe: DisplayContainer, @JvmField val display: DisplayContainer) {
    /** Wardrobes of the shallow containers made by [addShallowDob], by container. */
    private val shallowWardrobes = HashMap<DisplayContainer, DisplayContainer>()

    /** The bone's rest transform, which a body may scale (a child's bigger head). */
    val origin: DisplayObject?
        get() = display

    fun getDisplay(): DisplayObject = display

    fun setVisible(value: Boolean) {
        display.setVisible(value)
    }

    val isVisible: Boolean
        get() = display.isVisible()

    /** The piece of that name in the bone's wardrobe, not yet worn, or null. */
    fun getFbChildByName(name: String): DisplayObject? = wardrobe.getChildByNameOrNull(name)

    private fun take(container: DisplayContainer?, name: String): DisplayObject? {
        // A container made by addShallowDob draws from its group. Any other container, or one
        // whose group was missing or not a container, draws from the bone's wardrobe.
        val source = if (container == null) wardrobe else shallowWardrobes[container] ?: wardrobe
        val piece = source.getChildByNameOrNull(name) ?: return null
        // Removed from its source, so the same name is not found there again.
        source.removeChild(piece)
        (container ?: display).addChild(piece)
        return piece
    }

    fun addDobOrNull(name: String): DisplayObject? = take(null, name)

    /** The piece of that name put on; a piece the art lacks is an empty placeholder. */
    fun addDob(container: DisplayContainer?, name: String): DisplayObject {
        // A piece already taken is not found again, so a second call with the same name adds a
        // placeholder.
        take(container, name)?.let { return it }
        val placeholder = DisplayContainer()
        placeholder.name = name
        (container ?: display).addChild(placeholder)
        return placeholder
    }

    fun addDob(name: String): DisplayObject = addDob(null, name)

    /** An empty container at the place of the wardrobe's group of that name, to put its pieces in. */
    fun addShallowDob(name: String): DisplayObject {
        // Without a group of that name, the shallow container keeps its default position and scale
        // and has no wardrobe of its own.
        val group = wardrobe.getChildByNameOrNull(name)
        val shallow = DisplayContainer()
        shallow.name = name
        if (group != null) {
            wardrobe.removeChild(group)
            shallow.setX(group.getX())
            shallow.setY(group.getY())
            shallow.setScaleX(group.getScaleX())
            shallow.setScaleY(group.getScaleY())
            // The group itself is never shown; it only becomes the source take draws from for this
            // container.
            if (group is DisplayContainer) shallowWardrobes[shallow] = group
        }
        display.addChild(shallow)
        return shallow
    }

    /** Puts the piece on, lit by the landscape light in that colour. */
    fun addWithLight(container: DisplayContainer?, name: String, color: Int): DisplayObject {
        val dob = addDob(container, name)
        dob.setColorLight(color)
        return dob
    }

    fun addWithLight(name: String, color: Int): DisplayObject = addWithLight(null, name, color)

    /** Puts the piece on, tinted with that colour. */
    fun addWithColor(container: DisplayContainer?, name: String, color: Int): DisplayObject {
        val dob = addDob(container, name)
        // The tint is written into the piece's transform first and only then applied.
        ColorUtils.setColor(dob.requestColorTransform(), color)
        dob.applyColorTransform()
        return dob
    }

    fun addWithColor(name: String, color: Int): DisplayObject = addWithColor(null, name, color)
}
