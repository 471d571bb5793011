@file:JvmName("WaterInfoKt")

package yo.lib.gl.stage.landscape

/** "x, y, width, height" as WaterInfo writes a rectangle. */
@JvmField
val RECT_REGEXP = Regex("\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*")
