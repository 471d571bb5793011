package rs.lib.mp

/**
 * Debug-build switches: with [enabled], problems that are only reported elsewhere throw.
 */
object Debug {
    @JvmField
    var enabled = false
}
