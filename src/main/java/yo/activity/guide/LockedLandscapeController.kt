/*
 * Shows the paid-feature offer for a locked landscape. It looks up the landscape's info and builds
 * a non-cancelable offer with the landscape's picture and trial-days counter. Its callback opens
 * the purchase screen at the offer's tab, and closing the offer finishes this controller.
 */
package yo.activity.guide

import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.Localization
import yo.host.billing.PurchaseLauncher
import yo.host.ui.PaidFeatureOffer
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection

class LockedLandscapeController(host: ControllerHost, private val landscapeId: String, private val count: Int) : AbstractController(host) {

    var dismissed: Boolean = false

    override fun showDialog() {
        // The cast throws if the lookup yields anything other than a LandscapeInfo, and
        // checkNotNull throws below if the manifest has no name.
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        val manifest = info.manifest
        val title = Localization.get(checkNotNull(manifest.name))
        val message = Localization.format("\"{0}\" landscape is a part of Full Version.", title) + " " + Localization.get("However, you can try it now.")
        val offer = PaidFeatureOffer(host.getFragment().getActivity(), title, message, 1)
        offer.title = Localization.get("Unlock landscape")
        offer.message = Localization.get("All the landscapes available in Full Version of YoWindow")
        offer.cancelable = false
        offer.setDrawableId(manifest.drawableId)
        offer.setTrialDaysCounter(info.trialDaysCounter)
        // The tab is read from the offer when the callback fires, not when it is set.
        offer.setCallback { say(offer.tab) }
        offer.onCloseSignal.add(EventListener {
            // The offer can close after the controller has already finished, so this guard stops
            // finish() from running a second time.
            if (this.isFinished()) return@EventListener
            finish()
        })
    }

    /** "Get Full Version": the purchase screen at the offer's page. */
    private fun say(tab: Int) {
        PurchaseLauncher.launch(host.getFragment().requireContext(), tab)
    }

}
