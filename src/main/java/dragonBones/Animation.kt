/*
 * Each call walks the armature display's children and sets visibility only on those whose names
 * are all digits: with label "3", a child "3" shows and "1" and "2" hide, while children with
 * other names or no name keep their state.
 */
package dragonBones

import rs.lib.mp.display.DisplayContainer

/**
 * The poses of an [Armature]: a child of the armature's display named after a label is a pose;
 * going to a label shows that pose and hides the others.
 */
class Animation(private val armature: Armature) {
    var currentLabel: String? = null
        private set

    fun gotoAndStop(label: String) {
        currentLabel = label
        for (child in (armature.getDisplay() as DisplayContainer).getChildren()) {
            val name = child.name ?: continue
            if (name.isNotEmpty() && name.all { it.isDigit() }) child.setVisible(name == label)
        }
    }
}
