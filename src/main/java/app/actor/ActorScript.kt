/*
 * Animation script bound to one actor that receives that actor's pointer motions and taps through
 * hooks that are empty by default.
 */
package app.actor

import app.script.AnimationScript
import rs.lib.mp.display.MouseEvent

open class ActorScript(@JvmField var actor: Actor) : AnimationScript() {

    fun motion(event: MouseEvent) {
        doMotion(event)
    }

    /**
     * Taps reach a nested ActorScript before this script's own hook.
     */
    open fun tap(event: MouseEvent) {
        val subScript = subScript
        if (subScript is ActorScript) subScript.tap(event)
        doTap(event)
    }

    open fun doMotion(event: MouseEvent) {

    }

    protected open fun doTap(event: MouseEvent) {

    }
}
