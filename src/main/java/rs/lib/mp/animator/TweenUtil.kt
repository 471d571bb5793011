package rs.lib.mp.animator

import rs.lib.mp.display.DisplayObject

/** Tweens of display object properties. */
object TweenUtil {
    /** A tween of the object's y. */
    @JvmStatic
    fun createYTween(dob: DisplayObject): FloatTween = FloatTween({ dob.y }, { dob.y = it })

    /** A tween of the object's alpha. */
    @JvmStatic
    fun createAlphaTween(dob: DisplayObject): FloatTween = FloatTween({ dob.alpha }, { dob.alpha = it })
}
