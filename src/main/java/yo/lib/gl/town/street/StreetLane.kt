package yo.lib.gl.town.street

/** A lane of a street: its depth band z1..z2 and the direction of travel (1 left, 2 right). */
class StreetLane(@JvmField val street: Street, @JvmField val z1: Float, @JvmField val z2: Float, @JvmField val direction: Int)
