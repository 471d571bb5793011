/*
 * Turns a figure's container symbol into an Armature. buildArmature fetches the symbol, then
 * collectBones walks its children depth first, recursing into all-digit names and making a Bone of
 * each container whose name starts with a capital letter. Unless asDrawn, each bone's symbol
 * leaves the tree and a bare container takes its place, so the figure shows nothing until a body
 * dresses it.
 */
package dragonBones

import rs.lib.mp.display.AlroVio
import rs.lib.mp.display.DisplayContainer

/**
 * Builds armatures from a symbol library: the armature "Profile" of the figure "gentleman" is the
 * symbol "gentleman_Profile", whose children named with a capital letter are its bones (the
 * children of a pose container count too). Each bone symbol holds the pieces the bone may wear; for a
 * figure drawn [asDrawn] (that no body dresses) the bones wear all of them.
 */
class ArmatureFactory(private val alroVio: AlroVio, private val figure: String, private val asDrawn: Boolean = false) {

    fun buildArmature(name: String): Armature {
        // For figure "girl" and name "Front" the symbol looked up is "girl_Front".
        val symbol = figure + "_" + name
        val display = alroVio.require(symbol) as? DisplayContainer
            ?: throw IllegalStateException("armature symbol is not a container: $symbol")
        display.name = name
        val armature = Armature(name, display)
        collectBones(armature, display)
        return armature
    }

    private fun collectBones(armature: Armature, container: DisplayContainer) {
        // Iterates a copy because the loop replaces children in the very container it walks.
        for (child in ArrayList(container.getChildren())) {
            val name = child.name ?: continue
            if (child !is DisplayContainer) continue
            if (name.isNotEmpty() && name.all { it.isDigit() }) {
                collectBones(armature, child)
                continue
            }
            if (name.isEmpty() || !name[0].isUpperCase()) continue
            // Drawn as is: the symbol stays in the tree as the bone's display and the wardrobe is
            // a new empty container, so addDob only ever adds placeholders.
            if (asDrawn) {
                armature.bones.add(Bone(name, DisplayContainer(), child))
                continue
            }
            // The bone's display takes the wardrobe's place, bare; the wardrobe stays aside.
            val display = DisplayContainer()
            display.name = name
            display.setX(child.getX())
            display.setY(child.getY())
            display.setScaleX(child.getScaleX())
            display.setScaleY(child.getScaleY())
            // The bare container goes in at the symbol's index, so the bones keep their drawing
            // order.
            val index = container.getChildIndex(child)
            container.removeChild(child)
            container.addChildAt(display, index)
            armature.bones.add(Bone(name, child, display))
        }
    }
}
