package rs.lib.mp.climate

/**
 * Where a place is, as far as its climate is concerned.
 */
data class LocationDescriptor(val latitude: Double, val longitude: Double)
