/*
 * A once-only guide whose dialog announces the Easter egg hunt; its action is null, so the dialog
 * has only an OK button and no Cancel.
 */
package yo.activity.guide

import rs.lib.mp.locale.Localization

/** Invites the user to the Easter egg hunt in the landscape. */
class EasterEggGuide(controller: GuideController) : Guide(controller, "easterEggHunt") {
    override fun doShow() {
        controller.showDialog(Localization.get("Easter egg hunt"),
            Localization.get("Find the eggs hidden in the landscape."), Localization.get("OK"), null)
    }
}
