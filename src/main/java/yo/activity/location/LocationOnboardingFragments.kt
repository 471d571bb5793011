/*
 * Builds the first-run location screens in code, with no layout files: each step is a dark,
 * centred column holding a message and buttons that call back into the activity's onboarding
 * controller. The explanation step leads to the permission request, the confirmation step shows
 * the place found by IP, and the search step shows a spinner while detection runs.
 */
package yo.activity.location

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import rs.lib.android.fragment.BaseFragment
import rs.lib.mp.locale.Localization
import yo.activity.MainActivity

/** A first-run location step: a message and its buttons, answering the onboarding controller. */
abstract class LocationStepFragment(tag: String) : BaseFragment(tag) {
    /**
     * Read from the hosting MainActivity on each use; it is null when the fragment is detached or
     * hosted elsewhere, and the button handlers then do nothing.
     */
    protected val controller: LocationOnboardingController?
        get() = (activity as? MainActivity)?.getLocationOnboardingController()

    protected fun column(message: String): LinearLayout {
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setBackgroundColor(0xff1e2a3a.toInt())
        // Clickable so touches on the column are taken here and do not reach the views beneath it.
        layout.isClickable = true
        val text = TextView(requireContext())
        text.text = message
        text.gravity = Gravity.CENTER
        text.setTextColor(0xffffffff.toInt())
        layout.addView(text)
        return layout
    }

    /**
     * An extension on the column so a step can write layout.button(...); buttons are added below
     * the message in the order they are called.
     */
    protected fun LinearLayout.button(title: String, onClick: () -> Unit): Button {
        val button = Button(context)
        button.text = title
        button.setOnClickListener { onClick() }
        addView(button)
        return button
    }
}

/** Why the app asks for the device's location; Next asks for the permission. */
class LocationExplanationFragment : LocationStepFragment("LocationExplanationFragment") {
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = column(Localization.translate("Weather and landscapes follow your location. Allow the app to detect where you are."))
        layout.button(Localization.translate("Next")) { controller?.onExplanationNext() }
        return layout
    }
}

/** Offers the location found by the IP address; Yes takes it, No keeps the current home. */
class LocationConfirmationFragment : LocationStepFragment("LocationConfirmationFragment") {
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With no controller or no IP location the name is empty, so only the question shows.
        val name = controller?.getIpLocation()?.name ?: ""
        val layout = column(Localization.translate("Is this your location?") + "\n" + name)
        layout.button(Localization.translate("Yes")) { controller?.onConfirmationAccepted() }
        layout.button(Localization.translate("No")) { controller?.onConfirmationDeclined() }
        return layout
    }
}

/** Shown while the location is being detected. */
class LocationSearchFragment : LocationStepFragment("LocationSearchFragment") {
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = column(Localization.translate("Detecting your location..."))
        layout.addView(ProgressBar(requireContext()))
        return layout
    }
}
