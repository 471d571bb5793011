/*
 * Has a null parent, and its custom container is the landscape, so its children attach straight to
 * the landscape.
 */
package yo.lib.gl.stage.landscape

/**
 * Top of a landscape's part tree. It has no parent, so its container is the landscape itself.
 */
class LandscapeRootPart(landscape: MpLandscape) : LandscapePart(landscape, null) {
    init {
        name = "root"
        customContainer = landscape
    }
}
