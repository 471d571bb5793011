/*
 * Gives each thread its own pair of scratch colour transform arrays, v and v2, both made by
 * ColorUtils.createTransform() on that thread's first call. getTemp() returns the same object as
 * get().
 */
package rs.lib.mp.display

import rs.lib.mp.color.ColorUtils

/**
 * Scratch colour transforms for short calculations, one set per thread. A caller fills one,
 * applies it at once and must not keep it.
 */
class ColorTransforms {
    val v: FloatArray = ColorUtils.createTransform()
    val v2: FloatArray = ColorUtils.createTransform()

    companion object {
        private val local = ThreadLocal.withInitial { ColorTransforms() }

        @JvmStatic
        fun get(): ColorTransforms = local.get()!!

        fun getTemp(): ColorTransforms = get()
    }
}
