/*
 * Runs location onboarding: it lets a device geo location task and an IP location lookup run side
 * by side while moving the user through explanation, search and confirmation fragments until a
 * location is chosen or the user gives up. start() must be called once on the main thread. After
 * that, task callbacks, fragment buttons and the back key feed handlers that share the
 * geoLocation, ipLocation and geoPermissionDenied state. A successful geo result selects its
 * location and finishes at once, while an IP result is only used once the geo path is out. Every
 * end of the flow goes through markFinished, which dispatches finishSignal, and stop() detaches
 * listeners and cancels both tasks.
 */
package yo.activity.location

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.fragment.app.Fragment

import rs.lib.mp.Log2
import app.platform.AndroidPermissions
import rs.lib.android.system.SystemSettings
import rs.lib.mp.event.Signal
import rs.lib.mp.util.Assertions

import rs.lib.mp.task.Task

import yo.activity.MainActivity
import yo.host.HostApp as Host
import yo.host.LocationPermissions
import yo.lib.android.FragmentHost
import rs.lib.android.fragment.BaseFragment as YoFragment
import yo.lib.mp.model.location.GeoLocationTask
import yo.lib.mp.model.location.IpLocationTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfos as LocationInfoCollection
import yo.lib.mp.model.location.LocationModel as LocationManager
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.ContextHolder

class LocationOnboardingController(
        private val activity: FragmentHost<Fragment>
) {
    /**
     * Kept so that stop() can cancel it. The handlers also check whether it has finished.
     */
    private var ipTask: Task? = null
    private var geoTask: GeoLocationTask? = null
    private var started: Boolean = false
    val finishSignal = Signal<Boolean>()
    private var finished = false
    private var geoLocation: LocationInfo? = null
    private var ipLocation: LocationInfo? = null
    /**
     * True once the geo path can no longer supply a location: location services are off,
     * permission was denied, or the geo task has ended. IP results are acted on only while this is
     * true.
     */
    private var geoPermissionDenied = false
    /**
     * Set while a permission request is pending, so repeated "next" events do not send a second
     * request.
     */
    private var explanationShown = false
    /**
     * Main-thread handler used to defer work until the current call has returned.
     */
    private val handler = ThreadController.main().getHandler()
    private val locationModel: LocationManager = Host.getInstance().getModel().getLocationManager()
    private val context = ContextHolder.getContext()

    val isStarted: Boolean
        get() = started

    val isFinished: Boolean
        get() = finished


    fun getIpLocation(): LocationInfo? {
        return ipLocation
    }

    private fun showExplanation() {
        showOnboardingFragment(LocationConfirmationFragment())
    }

    private fun showOnboardingFragment(fragment: YoFragment) {
        Log2.log(TAG, "showOnboardingFragment: " + fragment.logTag)
        activity.showFragmentWithAnimation(fragment)
    }

    private fun startGeoLocationDetection() {
        Log2.log(TAG, "startGeoLocationDetection")
        // Each detection needs a fresh task, so geoTask must already be cleared by cancel or by
        // the finish handler.
        Assertions.assertNull(geoTask, "GeoTask allready initialized")
        val provider = locationModel.getGeoLocationMonitor()
        provider.start()
        val task = GeoLocationTask(provider)
        task.interactive = true
        task.minTime = 5000L
        // The result is handled before the monitor is stopped. The monitor was started above only
        // for this task.
        task.onFinishSignal.addListener {
            onGeoLocationTaskFinished(task)
            provider.stop()
        }

        // Stored before the deferred start so that a cancel arriving in between can still reach
        // the task.
        geoTask = task
        handler.post {
            startGeoTask(task)
        }
    }

    private fun startGeoTask(task: GeoLocationTask) {
        task.start()
    }

    private fun startIpLocationDetection() {
        Log2.log(TAG, "startIpLocationDetection")
        val task = locationModel.createIpLocationTask()
        // A result can arrive while start() is still running, before started is true. It is then
        // posted to run after start() returns, so that start() has finished setting up state.
        task.onFinishSignal.addListener {
            if (!isStarted) {
                handler.post { onIpLocationTaskFinished(task) }
            } else {
                onIpLocationTaskFinished(task)
            }
        }
        ipTask = task
    }

    private fun cancelGeoLocationTask() {
        val task = geoTask ?: return
        Log2.log(TAG, "cancelGeoLocationTask")
        task.cancel()
        // Listeners are removed after cancel, so no later finish dispatch reaches
        // onGeoLocationTaskFinished for this task.
        task.onFinishSignal.removeAll()
        geoTask = null
    }

    fun start() {
        Log2.log(TAG, "start")
        Assertions.assertFalse(started, "Already started")
        ThreadController.assertMainThread()
        // If services are on but permission is missing, geoPermissionDenied stays false, so IP
        // results wait until the user answers the permission request.
        if (SystemSettings.isLocationServiceEnabled(context)) {
            if (hasLocationPermission()) {
                locationModel.setGeoLocationEnabled(true)
                startGeoLocationDetection()
            }
        } else {
            geoPermissionDenied = true
        }
        // A stored IP location skips the network lookup. Its location id must be non-null, or this
        // throws.
        val geoLocation = locationModel.getLastIpLocation()
        if (geoLocation == null) {
            startIpLocationDetection()
        } else {
            ipLocation = LocationInfoCollection.get(geoLocation.getLocationId() ?: throw IllegalStateException("Required value was null."))
        }
        started = true
    }

    fun stop() {
        // Observers are detached first so that cancelling the tasks cannot produce a finish event
        // for them.
        finishSignal.removeAll()

        val ipTask = ipTask
        if (ipTask != null) {
            ipTask.cancel()
            ipTask.onFinishSignal.removeAll()
        }

        cancelGeoLocationTask()
    }


    val startFragment: Fragment
        get() = if (Build.VERSION.SDK_INT < 23) LocationSearchFragment() else LocationExplanationFragment()

    /**
     * An IP location that is already known leads to the confirmation screen. If the IP task has
     * ended without one, the flow finishes. If it is still running, the search screen is shown
     * while it works, and with no IP task at all nothing happens.
     */
    private fun continueWithIpLocation() {
        Log2.log(TAG, "continueWithIpLocation")
        cancelGeoLocationTask()
        if (ipLocation != null) {
            showExplanation()
            return
        }

        val task = ipTask ?: return


        if (task.isFinished) {
            markFinished()
        } else {
            showPermissionFragment()
        }
    }

    private fun markFinished() {
        finished = true
        finishSignal.dispatch()
    }

    /**
     * Ends the flow only when neither path can deliver a location.
     */
    private fun finishIfNoLocation() {
        if (!geoPermissionDenied) return
        if (geoLocation == null) {
            markFinished()
        }
    }

    private fun hasLocationPermission(): Boolean {
        if (Build.VERSION.SDK_INT < 23) {
            return true
        }

        return AndroidPermissions.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun onGeoLocationPermissionDenied() {
        Log2.log(TAG, "onGeoLocationPermissionDenied")
        geoPermissionDenied = true
        continueWithIpLocation()
    }

    private fun onGeoLocationTaskFinished(task: GeoLocationTask) {
        // The geo path counts as out whatever the outcome, so an IP result arriving later is acted
        // on.
        geoTask = null
        geoPermissionDenied = true
        Log2.log(TAG, "onGeoLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess)
        if (task.isCancelled) return
        if (!task.isSuccess) {
            continueWithIpLocation()
            return
        }

        // Success without location info is treated as an error and throws.
        val geoLocation = task.locationInfo ?: throw NullPointerException("locationInfo is null")
        this.geoLocation = geoLocation
        Log2.log(TAG, "onGeoLocationTaskFinished: locationId=" + geoLocation.getId())
        locationModel.selectLocation(geoLocation)
        locationModel.apply()
        markFinished()
    }

    private fun onIpLocationTaskFinished(task: IpLocationTask) {
        Log2.log(TAG, "onIpLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess)
        if (task.isCancelled) return
        // With service off and no geo location, a failed IP lookup ends the flow. Otherwise the
        // result is ignored while geo may still answer.
        if (!task.isSuccess || task.getLocationInfo() == null) {
            finishIfNoLocation()
            return
        }

        val ipLocation = task.getLocationInfo() ?: return
        this.ipLocation = ipLocation

        Log2.logFormat(TAG, "onIpLocationDetected: %s", ipLocation.getId())
        continueIfGeoMissing()
    }

    /**
     * Example: services off at start and no stored IP location. The IP task returns L, this
     * passes, and continueWithIpLocation shows confirmation for L.
     */
    private fun continueIfGeoMissing() {
        if (!geoPermissionDenied) {
            return
        }

        if (geoLocation == null) {
            continueWithIpLocation()
        }
    }

    private fun requestLocationPermission() {
        val activity = activity as MainActivity
        // Request code 22. Only the first permission's result is used, and a null or empty result
        // leaves explanationShown reset but changes nothing else.
        activity.getPermissionController().requestPermissions(22, LocationPermissions.get()) { result ->
            explanationShown = false
            if (result != null && result.isNotEmpty()) {
                onGeoLocationPermissionResult(result[0])
            }
        }
    }

    private fun showPermissionFragment() {
        showOnboardingFragment(LocationSearchFragment())
    }

    fun onBackPressed(): Boolean {
        // Returning false lets the caller handle back itself before start or after the flow is
        // over.
        if (!started || finished) {
            return false
        }

        val fragment = activity.fragment as YoFragment
        Log2.log(TAG, "onBackPressed: " + fragment.logTag)
        // Back is mapped to each screen's own action: on the explanation it acts like "next", on
        // the confirmation like "decline", and on the search it continues with the IP location or
        // finishes. Back is consumed even for other fragments.
        if (fragment is LocationExplanationFragment) {
            onExplanationNext()
        } else if (fragment is LocationConfirmationFragment) {
            onConfirmationDeclined()
        } else if (fragment is LocationSearchFragment) {
            if (ipLocation != null) {
                continueWithIpLocation()
            } else {
                markFinished()
            }
        }

        return true
    }

    fun onConfirmationDeclined() {
        Log2.log(TAG, "onConfirmationNoK")
        markFinished()
    }

    fun onConfirmationAccepted() {
        Log2.log(TAG, "onConfirmationOk")

        // Accepting turns geo location off and selects the IP location. With no IP location, the
        // flow simply finishes.
        val location = ipLocation
        if (location != null) {
            locationModel.setGeoLocationEnabled(false)
            locationModel.selectLocation(location)
            locationModel.apply()
        }
        markFinished()
    }

    fun onExplanationNext() {
        Log2.log(TAG, "onExplanationNext")
        if (explanationShown) {
            return
        }
        explanationShown = true
        requestLocationPermission()
    }

    fun onGeoLocationPermissionResult(result: Int) {
        Log2.log(TAG, "onGeoLocationPermissionResult: result=$result")
        if (result == PackageManager.PERMISSION_DENIED) {
            onGeoLocationPermissionDenied()
        } else {
            // On grant, the search screen covers the wait while geo detection starts with geo
            // enabled in the model.
            showPermissionFragment()
            locationModel.setGeoLocationEnabled(true)
            locationModel.apply()
            startGeoLocationDetection()
        }
    }

    companion object {
        private const val TAG = "LocationOnboardingController"
    }
}
