package rs.lib.mp

/** Facing directions of actors: [LEFT] = 1, [RIGHT] = 2. */
object DirectionUtil {

    const val LEFT = 1
    const val RIGHT = 2

    /** -1 for left, 1 for right, 0 for anything else. */
    @JvmStatic
    fun sign(direction: Int): Int = when (direction) {
        LEFT -> -1
        RIGHT -> 1
        else -> 0
    }

    @JvmStatic
    fun reverse(direction: Int): Int = when (direction) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        else -> direction
    }
}
