/*
 * Holds land-top heights at sorted x positions and answers coverage by interpolating between them.
 * xs and ys must be the same length.
 */
package yo.lib.gl.stage.landscape

import rs.lib.mp.display.Point

/**
 * The outline of the land against the sky, in manifest units: for each x the y where the land
 * starts (sorted by x). A point is covered when it lies below the outline there.
 */
class SkyLine(private val xs: FloatArray, private val ys: FloatArray) {

    fun isCovered(p: Point): Boolean {
        val n = xs.size
        // An empty outline covers nothing, which also keeps landTopAt from reading an empty array.
        if (n == 0) return false
        return p.y >= landTopAt(p.x)
    }

    /** Linear interpolation of the outline at x; beyond the ends the end values hold. */
    fun landTopAt(x: Float): Float {
        val n = xs.size
        if (x <= xs[0]) return ys[0]
        if (x >= xs[n - 1]) return ys[n - 1]
        var i = 1
        // Scans from the second point to the first x at or past the query. Example: xs 0, 10, 20
        // with ys 5, 7, 3 at x = 15 give i = 2 and t = 0.5, so the land top is 5.
        while (xs[i] < x) i++
        val t = (x - xs[i - 1]) / (xs[i] - xs[i - 1])
        return ys[i - 1] + (ys[i] - ys[i - 1]) * t
    }
}
