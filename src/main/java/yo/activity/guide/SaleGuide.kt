/*
 * A once-only guide announcing the sale; Buy launches the purchase screen with false, where
 * startDueGuides passes true, and Cancel just closes the dialog.
 */
package yo.activity.guide

import rs.lib.mp.locale.Localization
import yo.host.billing.PurchaseLauncher

/** Tells the user about the sale; the button opens the purchase screen in sale mode. */
class SaleGuide(controller: GuideController) : Guide(controller, "sale") {
    override fun doShow() {
        controller.showDialog(Localization.get("Sale"), Localization.get("Full Version at a discount."), Localization.get("Buy")) {
            PurchaseLauncher.launch(controller.host.getFragment().requireContext(), false)
        }
    }
}
