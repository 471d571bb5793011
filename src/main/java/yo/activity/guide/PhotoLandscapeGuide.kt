/*
 * A once-only guide that tells the user a landscape can be made from a photo; OK is its only
 * button and does nothing more.
 */
package yo.activity.guide

import rs.lib.mp.locale.Localization

/** Tells the user that a landscape can be made from a photo. */
class PhotoLandscapeGuide(controller: GuideController) : Guide(controller, "photoLandscape") {
    override fun doShow() {
        controller.showDialog(Localization.get("Photo landscape"),
            Localization.get("Make a landscape from your own photo."), Localization.get("OK"), null)
    }
}
