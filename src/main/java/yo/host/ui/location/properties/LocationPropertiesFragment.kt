/*
 * Shows and edits the settings of one location: a home section, the landscape name, a season
 * override, a location ID and an embedded weather panel. The fragment only renders: onCreate
 * obtains LocationPropertiesViewModel, doCreateView subscribes to its state and one-shot events,
 * and onViewCreated passes the fragment arguments to it so it can start. Menu items, switches,
 * clicks and dialog choices are forwarded to view model methods. The view model answers by
 * changing state or emitting events, which come back here as dialogs, toasts, navigation or a
 * final activity result. Permission results go through PermissionUiController, and activity
 * results go to the view model.
 */
package yo.host.ui.location.properties

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import java.util.Locale

import rs.lib.android.fragment.BaseFragment

import rs.lib.mp.Log2
import rs.lib.android.system.SystemSettings
import rs.lib.android.ui.ToastUtil
import rs.lib.android.view.ViewUtil as TypefaceUtil

import rs.lib.mp.Config
import rs.lib.mp.locale.Localization

import yo.app.PermissionUiController
import yo.app.R
import yo.host.ui.location.RenameLocationDialog
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.organizer.model.NavigationRequest
import yo.host.ui.landscape.organizer.model.PermissionRequest
import yo.host.ui.landscape.organizer.permission.AndroidPermissionApi
import yo.host.ui.weather.WeatherPropertiesFragment
import yo.lib.android.view.YoSwitch
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.season.Seasons

class LocationPropertiesFragment : BaseFragment() {
    private lateinit var viewModel: LocationPropertiesViewModel
    private lateinit var rootView: ViewGroup
    /**
     * Looks the switch up on every access, so it can only be read after doCreateView has inflated
     * rootView. Both season dialogs use it on cancel to uncheck the switch again.
     */
    private val overrideSeason: SwitchCompat
        get() = rootView.findViewById(R.id.override_season)
    /**
     * Holds the rename dialog while it is showing so onStop can dismiss it. The dismiss callback
     * set in showRenameDialog resets it to null.
     */
    private var renameDialog: AlertDialog? = null
    /**
     * Built with this fragment at construction time. onRequestPermissionsResult hands it only the
     * request codes it reports it can handle.
     */
    private val permissionUiController = PermissionUiController(this)

    init {
        setLogTag("LocationPropertiesFragment")
    }

    /**
     * Depends on onCreate having already set the lateinit viewModel. Event observers that get a
     * null payload do nothing, because each call is wrapped in let.
     */
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.location_properties_layout, container, false) as ViewGroup

        val activity = activity as AppCompatActivity
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { doBackPressed() }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel.title.observe { setTitle(it) }
        viewModel.homeSectionState.observe { updateHomeSection() }
        viewModel.onActivityOpen.observe { it?.let { onActivityOpen(it) } }
        viewModel.onShowToast.observe { it?.let {
            Toast.makeText(activity, it.text, ToastUtil.toDuration(it.length)).show()
        } }
        viewModel.onPermissionRequested.observe { it?.let { onPermissionRequested(it) } }
        viewModel.onShowPermissionBlockedDialog.observe { showGeoLocationPermissionBlockedDialog() }
        viewModel.onResult.observe { it?.let { onResult(it) } }
        // Only invalidates the menu. onCreateOptionsMenu then reads the current menuState itself.
        viewModel.menuState.observe { invalidateOptionsMenu() }
        viewModel.onShowRenamedDialogWithValue.observe { it?.let { showRenameDialog(it) } }
        viewModel.currentLandscapeName.observe { it?.let { updateLandscapeName(it) } }
        viewModel.overrideSeasonState.observe { it?.let { updateSeasonSection(it) } }
        viewModel.onShowSeasonListDialog.observe { it?.let { showSeasonSelectionDialog(it) } }
        viewModel.onShowSeasonOverrideConfirmationDialog.observe { it?.let { showSeasonChangeConfirmationDialog(it) } }
        viewModel.weatherPropertiesVisibility.observe { updateWeatherFragment() }
        viewModel.locationIdSectionValue.observe { updateLocationIdSection(it) }

        return rootView
    }

    /**
     * The menu is cleared first so that each invalidation rebuilds it from scratch instead of
     * adding duplicate items. The rename and setAsHome flags decide which of the two items are
     * shown.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        val state = viewModel.menuState.getValue()
        inflater.inflate(R.menu.location_properties_menu, menu)
        val itemRename = menu.findItem(R.id.action_rename)
        itemRename.title = Localization.translate("Rename")
        itemRename.isVisible = state.rename
        val itemMakeHome = menu.findItem(R.id.action_make_home)
        itemMakeHome.title = Localization.translate("Set as Home")
        itemMakeHome.isVisible = state.setAsHome
    }

    /**
     * Returns true for the two items it consumes. Every other item falls through to the base
     * class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_make_home -> {
                viewModel.onMakeHomeClick()
                return true
            }

            R.id.action_rename -> {
                viewModel.onRenameClick()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permissionUiController.canHandle(requestCode)) {
            permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The view model is started only when arguments exist. Without them the view model receives no
     * onViewCreated call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootView.findViewById<View>(R.id.advanced_section).visibility = if (Config.showAdvancedSection) View.VISIBLE else View.GONE
        rootView.findViewById<TextView>(R.id.advancedCaption).text = Localization.translate("Advanced")
        arguments?.let {
            viewModel.onViewCreated(it)
        }
    }

    /**
     * The view model sees the result before super, including the result from the landscape
     * organizer started with request code 12.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        viewModel.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Always reports the back press as handled. What happens next is left to the view model, which
     * may, for example, emit onResult.
     */
    override fun doBackPressed(): Boolean {
        viewModel.onBackPressed()
        return true
    }

    /**
     * The view model must exist here before doCreateView observes it. checkNotNull throws
     * IllegalStateException if the fragment is not yet attached to an activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(LocationPropertiesViewModel::class.java)
        viewModel.setPermissionApi(AndroidPermissionApi(checkNotNull(activity)))
        setOptionsMenuEnabled(true)
    }

    /**
     * Dismisses any open rename dialog so it does not stay on screen after the fragment stops.
     */
    override fun onStop() {
        renameDialog?.dismiss()
        super.onStop()
    }

    override fun onDestroyView() {
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    /**
     * Request code 11 opens the system settings. Code 12 opens the landscape organizer and
     * requires non-null extras, otherwise checkNotNull throws. Any other code is ignored.
     */
    private fun onActivityOpen(request: NavigationRequest) {
        when (request.requestCode) {
            11 -> SystemSettings.openSystemSettings(checkNotNull(activity))
            12 -> openLandscapeOrganizer(checkNotNull(request.extras))
        }
    }

    private fun onPermissionRequested(request: PermissionRequest) {
        permissionUiController.requestPermission(request.permissions, request.requestCode, request.listener)
    }

    /**
     * Packs the view model's result into extras and finishes with RESULT_OK. The key strings must
     * stay exactly as written, or the receiving side will not find the values.
     */
    private fun onResult(result: LocationPropertiesResult) {
        val intent = Intent()
        intent.putExtra("extra_location_id", result.locationId)
        intent.putExtra("exta_location_changed", result.homeLocationChanged)
        intent.putExtra("extra_location_renamed", result.locationRenamed)
        Log2.log(logTag, "onResult: $result")
        finishWithResult(Activity.RESULT_OK, intent)
    }

    /**
     * Copies all entries of the bundle into the intent. The organizer's result returns through
     * onActivityResult, and from there to the view model.
     */
    private fun openLandscapeOrganizer(arguments: Bundle) {
        val activity = checkNotNull(activity)
        val intent = Intent()
        intent.setClass(activity, LandscapeOrganizerActivity::class.java)
        intent.putExtras(arguments)
        startActivityForResult(intent, LANDSCAPE_ORGANIZER_REQUEST_CODE)
    }

    /**
     * Keeps the season title and the season name enabled only while the override is on.
     */
    private fun setOverrideSeasonEnabled(enabled: Boolean) {
        rootView.findViewById<View>(R.id.title_season_override).isEnabled = enabled
        rootView.findViewById<View>(R.id.season_name).isEnabled = enabled
    }

    /**
     * The positive button opens this app's page in the system settings. The dialog has no other
     * button.
     */
    private fun showGeoLocationPermissionBlockedDialog() {
        var builder = AlertDialog.Builder(activity)
        builder.setMessage(Localization.translate("Location access restricted for YoWindow.") + " " + Localization.translate("Enable location access in YoWindow system settings."))
        builder.setPositiveButton(Localization.format("Open {0}", Localization.settingsName()),
                DialogInterface.OnClickListener { dialog, which -> startActivity(SystemSettings.createAppSettingsIntent(checkNotNull(activity))) })
        builder.create().show()
    }

    /**
     * The returned dialog is stored before it is shown, so onStop can reach it. A confirmed name
     * goes straight to the view model.
     */
    private fun showRenameDialog(value: String) {
        val dialog = RenameLocationDialog(activity!!)
        dialog.onDismissCallback = { renameDialog = null }
        dialog.onTextConfirmed = { viewModel.onRenameConfirmed(it) }
        renameDialog = dialog.createDialog(Localization.translate("Rename"), Localization.translate("Name"), value, 1)
        renameDialog?.show()
    }

    /**
     * OK calls onSeasonOverrideConfirmed and leaves the switch checked. Cancel, like back or a tap
     * outside, triggers the cancel listener, which unchecks the switch again.
     */
    private fun showSeasonChangeConfirmationDialog(seasonName: String) {
        val title = Localization.translate("Warning").uppercase(Locale.ROOT)
        val message = Localization.format("Do you really want to override the season for {0}?", seasonName)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton("OK") { _, _ -> viewModel.onSeasonOverrideConfirmed() }
        builder.setNegativeButton(Localization.translate("Cancel")) { dialog, _ -> dialog.cancel() }
        builder.setOnCancelListener { overrideSeason.isChecked = false }
        builder.create().show()
    }

    /**
     * Index i becomes the title names[ids[i]], translated, or an empty string if that id has no
     * name. For example, with four names, position 2 shows the name stored under ids[2].
     * currentSeason and the which passed to onSeasonSelected are positions in this list. Picking
     * an item closes the dialog at once. Cancelling unchecks the switch.
     */
    private fun showSeasonSelectionDialog(currentSeason: Int) {
        val titles = (0 until Seasons.names.size)
                .map { Seasons.names[Seasons.ids[it]] ?: "" }
                .map { Localization.translate(it) }
                .toTypedArray()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Localization.translate("Override current season"))
        builder.setSingleChoiceItems(titles, currentSeason) { dialog, which ->
            dialog.dismiss()
            viewModel.onSeasonSelected(which)
        }
        builder.setOnCancelListener { overrideSeason.isChecked = false }
        builder.create().show()
    }

    /**
     * checkNotNull throws if no state has been posted yet. The local rootView hides the field and
     * points at the home block. When the section is hidden, the method returns early and leaves
     * the old content in place.
     */
    private fun updateHomeSection() {
        val state = checkNotNull(viewModel.homeSectionState.getValue())
        Log2.log(logTag, "updateHomeSection: $state")
        val rootView = rootView.findViewById<View>(R.id.home_properties)
        TypefaceUtil.setVisible(rootView, state.isVisible)
        if(!state.isVisible) {
            return
        }

        rootView.findViewById<ImageView>(R.id.image_home).setImageResource(state.iconResId)
        val useCurrent = rootView.findViewById<YoSwitch>(R.id.use_current)
        useCurrent.text = Localization.translate("Use current location")
        // The listener is removed while isChecked is set from state, so this programmatic update
        // does not call onUseCurrentLocationChange. It is attached again afterwards.
        useCurrent.setOnCheckedChangeListener(null)
        useCurrent.isChecked = state.isUsingCurrentLocation
        useCurrent.setOnCheckedChangeListener { _, isChecked -> viewModel.onUseCurrentLocationChange(isChecked) }
        rootView.findViewById<TextView>(R.id.name_home).text = state.name
    }

    /**
     * Runs on every emission and replaces the click listener each time.
     */
    private fun updateLandscapeName(name: String) {
        val landscapeCaption = rootView.findViewById<TextView>(R.id.landscape_title)
        landscapeCaption.text = Localization.translate("Landscape")
        rootView.findViewById<TextView>(R.id.landscape_name).text = name
        rootView.findViewById<View>(R.id.landscape_property).setOnClickListener { viewModel.onLandscapeClick() }
    }

    /**
     * A null value hides the whole block. A non-null value is shown in the format from
     * LocationIds.formatId. Inside, the field is written as this.rootView because the local
     * rootView refers to the block.
     */
    private fun updateLocationIdSection(value: String?) {
        val state = value != null
        val rootView = rootView.findViewById<View>(R.id.locationIdBlock)
        TypefaceUtil.setVisible(rootView, state)
        if(!state) {
            return
        }

        this.rootView.findViewById<TextView>(R.id.locationIdLabel).text = Localization.translate("Location ID")
        this.rootView.findViewById<TextView>(R.id.locationId).apply {
            text = LocationIds.formatId(checkNotNull(value))
            TypefaceUtil.setVisible(this, state)
        }
   }

    /**
     * Config.showSeasonOverride only hides the row. The texts and listeners below are still set
     * either way.
     */
    private fun updateSeasonSection(state: LandscapeSeasonState) {
        rootView.findViewById<View>(R.id.season_override).visibility = if (Config.showSeasonOverride) View.VISIBLE else View.GONE
        rootView.findViewById<TextView>(R.id.title_season_override).apply {
            text = Localization.translate("Override current season")
            setOnClickListener { viewModel.onOverrideSeasonClick() }
        }
        rootView.findViewById<TextView>(R.id.season_name).apply  {
            setOnClickListener { viewModel.onSeasonNameClick() }
            text = state.seasonName
        }
        // Same detach, set and reattach order as the home switch, so restoring state does not
        // reach onOverrideSeasonChanged.
        overrideSeason.setOnCheckedChangeListener(null)
        overrideSeason.isChecked = state.isEnabled
        overrideSeason.setOnCheckedChangeListener { _, isChecked -> viewModel.onOverrideSeasonChanged(isChecked) }
        setOverrideSeasonEnabled(state.isEnabled)
    }

    /**
     * When visibility is false, any existing weather child fragment is removed. When it is true,
     * every call replaces it with a new WeatherPropertiesFragment, so each emission recreates the
     * panel. Both transactions use commit, so they run asynchronously.
     */
    private fun updateWeatherFragment() {
        val state = viewModel.weatherPropertiesVisibility.getValue()
        val captionText = rootView.findViewById<TextView>(R.id.weatherCaption)
        TypefaceUtil.setVisible(captionText, state)

        if (!state) {
            val currentWeatherFragment = childFragmentManager.findFragmentById(R.id.weather_section)
            if (currentWeatherFragment != null) {
                childFragmentManager.beginTransaction()
                        .remove(currentWeatherFragment)
                        .commit()
            }
            return
        }

        captionText.text = Localization.translate("Weather")
        val weatherFragment = WeatherPropertiesFragment.newInstance(viewModel.locationId)
        weatherFragment.arguments = arguments
        childFragmentManager.beginTransaction()
                .replace(R.id.weather_section, weatherFragment)
                .commit()
    }

    companion object {
        /**
         * Matches request code 12 in onActivityOpen. The same value is passed to
         * startActivityForResult when opening the landscape organizer.
         */
        private val LANDSCAPE_ORGANIZER_REQUEST_CODE = 12
    }
}
