/*
 * Holds one built figure: its display container, its bones and an Animation made for it, which is
 * created while bones is still empty, before the factory fills it.
 */
package dragonBones

import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject

/** A figure built from bones: the display tree an [ArmatureFactory] made, with its bones by name. */
class Armature(@JvmField val name: String, private val display: DisplayContainer) {
    @JvmField
    val bones = ArrayList<Bone>()
    private val animation = Animation(this)

    fun getDisplay(): DisplayObject = display

    fun getAnimation(): Animation = animation

    /**
     * A linear scan over bones, so with duplicate names the bone added first wins.
     */
    fun findBoneOrNull(name: String): Bone? = bones.firstOrNull { it.name == name }

    fun findBone(name: String): Bone = findBoneOrNull(name)
        ?: throw IllegalStateException("bone not found: $name, armature=${this.name}")
}
