/*
 * Holds the app's host-side model: the shared location model, licence state, widgets and landscape
 * items, plus static build, server and store settings. loadInWorkerThread runs once on a worker
 * thread; it reads landscapes, loads locations and makes sure a home exists.
 * startLocationListening then subscribes to location changes. Their deltas flag new or
 * re-downloadable landscapes and refresh the loader. purgeUnusedLocations removes stored locations
 * that no home, widget, fixed, live-weather, pinned or parent reference keeps. initYoServers
 * spreads clients over server names at random and configures UrlConfig.
 */
package yo.host.model

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import app.util.Strings
import rs.lib.mp.Config
import rs.lib.mp.Diagnostics
import rs.lib.mp.Log2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import shared.lib.app.model.landscape.LocationIdUtil
import shared.lib.app.model.location.LocationModelHolder
import app.lib.model.weather.server.UrlConfig
import yo.host.HostApp
import yo.host.billing.BillingModel
import yo.host.location.HostLocationDelegate
import yo.host.model.options.DebugOptions
import yo.host.model.options.PreferenceStore
import yo.host.ui.landscape.LandscapeItemManager
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.repository.YoRepository
import yo.lib.mp.model.location.LocationCache
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.LocationInfos
import yo.lib.mp.model.location.LocationModel
import yo.widget.WidgetController
import rs.lib.mp.ContextHolder
import rs.lib.mp.thread.ThreadController

class HostModel {
    /**
     * Set by loadInWorkerThread; a second load throws.
     */
    private var initialized = false
    val locationLoader = LocationLoader(this)
    val serverState = HostModelState()

    /**
     * The single LocationModel from LocationModelHolder; the getters below all return this same
     * instance.
     */
    val landscapeModel: LocationModel = LocationModelHolder.get()

    /** The location model under the names its callers use. */
    fun getLocationManager(): LocationModel = landscapeModel

    fun getLocationModel(): LocationModel = landscapeModel

    /** The licence state under the name its callers use. */
    fun getState(): HostModelState = serverState

    fun getHostState(): HostModelState = serverState

    val weatherWidgets = WidgetController()

    val iconPicker = WeatherIconPicker()
    val landscapeManager = LandscapeItemManager()

    /**
     * Runs on construction, so the delegate is set before any load task touches the location
     * model.
     */
    init {
        landscapeModel.setDelegate(HostLocationDelegate())
    }

    fun getBilling(): BillingModel = HostApp.geti().billingModel


    /**
     * Gathers the ids in direct use: home, every listed location, the current location, the
     * live-weather location and widget locations. Widgets set to "#home" are skipped because the
     * home id is already in the set. Other widget ids are added as stored, without normalizing.
     */
    private fun collectHomeIds(): HashSet<String> {
        val ids = HashSet<String>()
        ids.add(landscapeModel.getHomeId())
        ids.addAll(landscapeModel.getLocationIds())
        val dayLocationId = landscapeModel.getCurrent().getLocationId()
        if (dayLocationId != null && !ids.contains(dayLocationId)) {
            ids.add(dayLocationId)
        }
        val videoWeatherInfo = landscapeModel.getLiveWeatherInfo()
        if (videoWeatherInfo != null) {
            // A live-weather info with no location id throws instead of being ignored.
            val rawLocationId = videoWeatherInfo.getLocationId() ?: throw IllegalStateException("Required value was null.")
            val earthLocationId = LocationIds.normalizeId(rawLocationId)
            if (!ids.contains(earthLocationId)) {
                ids.add(earthLocationId)
            }
        }
        for (widget in weatherWidgets.getWidgets()) {
            if (Strings.isEqual(widget.locationId, "#home")) {
                continue
            }
            ids.add(widget.locationId)
        }
        return ids
    }


    /**
     * Must run on the main thread. Each changed LocationCache in the delta gets its landscape
     * flags applied, then locationLoader.update runs once for the whole delta.
     */
    private val locationListener: EventListener<Event> = EventListener<Event> {
        ThreadController.main().assertThread()
        val delta: LocationInfos.Delta = (it as DeltaEvent).delta as LocationInfos.Delta
        Log2.debug("onLocationInfoCollectionChange(), delta...\n$delta")
        for (cache in delta.getChanges()) {
            onLocationChanged(this@HostModel, cache)
        }
        locationLoader.update()
    }

    companion object {
        /** The host model of the running app. */
        @JvmStatic
        val current: HostModel
            get() = HostApp.geti().model

        @JvmField
        var isStoreBuild = false

        @JvmField
        var isDebugBuild = false

        @JvmField
        var useLocalServer = false

        /**
         * Applies the landscape changes of a changed location.
         */
        private fun onLocationChanged(model: HostModel, cache: LocationCache) {
            model.applyLandscapeChanges(cache)
        }

        @JvmStatic
        val appUrl: String
            get() = storeLinks.appUrl
        @JvmStatic
        val appName: String
            get() = storeLinks.storeLink
        @JvmStatic
        val supportUrl: String
            get() = storeLinks.supportLink
        @JvmStatic
        val appTitle: String
            get() = storeLinks.appTitle
        @JvmStatic
        val storeUrl: String
            get() = storeLinks.storeUrl
        @JvmStatic
        val isFreeEdition: Boolean
            get() = storeLinks.isFreeEdition
        /**
         * Declared after the getters above, which read it only when called, so it is initialized
         * before first use.
         */
        private val storeLinks = StoreLinks()

        @JvmField
        var serverLocales = arrayOf(
            "en", "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu",
            "nl", "de", "sk", "cs", "da", "fr", "pl", "hu", "sv", "it", "no", "tr",
            "hr", "sr", "mk", "sl",
            "ru",
            "uk",
            "ro",
            "pt", "fi", "sq",
            "lv",
            "el",
            "ja", "ko",
            "chs", "cht",
            "vi",
            "be"
        )

        private var platformName = "android"


        /**
         * Candidate names for pickServerName; platformAltName is the result when no lower range
         * matches.
         */
        private var platformAltName = "android1"
        private var platformBetaName = "android2"

        private var platformThirdName = "android3"
        private var platformFourthName = "android4"

        /**
         * Debug builds always use the beta names instead of the random picks.
         */
        private var betaServerName = "beta"
        private var locationServerName = "location1"
        private var locationServerAltName = "location2"
        private var betaLocationServerName = "beta_location"

        /**
         * Read by StoreLinks on every access and applied to serverState during host-model setup.
         */
        @JvmField
        var edition = AppEdition.UNLIMITED
        @JvmField
        var autoPurgeEnabled = true
    }

    /**
     * Reads the home id through HostApp's model rather than this instance. For each landscape of
     * the changed location, a LandscapeInfo is created if missing. A new landscape is marked new
     * and, when the location is home, unnotified. Otherwise a pending reload marks it for
     * re-download. isNew wins, so a delta that is both new and reload-pending only has its new
     * flag cleared. Each entry is applied, then the whole collection.
     */
    private fun applyLandscapeChanges(locationCache: LocationCache) {
        val localModel = HostApp.geti().model.landscapeModel
        val isCurrentHome = (localModel.getHomeId() == locationCache.getLocationId())
        for (delta in locationCache.getLandscapes()) {
            val landscapeId = LocationIdUtil.normalizeId(delta.getId())
            var landscapeEntry = LandscapeInfoCollection.get(landscapeId)
            if (landscapeEntry == null) {
                landscapeEntry = LandscapeInfo(landscapeId)
                LandscapeInfoCollection.put(landscapeEntry)
            }
            if (delta.isNew()) {
                Log2.debug("isNew, id=" + delta.getId())
                delta.setNew(false) // reset for this time
                landscapeEntry.isNew = true
                if (isCurrentHome) {
                    landscapeEntry.isNotified = false
                }
            } else if (delta.isReloadPending()) {
                Log2.debug("isReloadPending, id=" + delta.getId())
                delta.setReloadPending(false) // reset for this time
                landscapeEntry.isRedownloadPending = true
            }
            landscapeEntry.apply()
        }
        LandscapeInfoCollection.apply()
    }

    /**
     * Starts from collectHomeIds, then adds the normalized fixed-home and live-weather ids and
     * every stored location with weather, a fixed id or a pin. Parents are added for one level
     * only: if A's parent is B and B's parent is C, B is kept but C is not, unless another rule
     * collected it.
     */
    private fun collectLocationIds(): HashSet<String> {
        // usage
        val ids = collectHomeIds()

        // fixed home id
        val landscapeModel = landscapeModel
        val fixedHomeId = landscapeModel.getFixedHomeId()
        if (fixedHomeId != null) {
            ids.add(LocationIds.normalizeId(fixedHomeId))
        }

        // live weather locationId
        val liveWeatherLocationId = landscapeModel.getLiveWeatherInfo()?.getLocationId()
        if (liveWeatherLocationId != null) {
            ids.add(LocationIds.normalizeId(liveWeatherLocationId))
        }
        val collection = LocationInfos
        for ((key, value) in collection.getAll()) {
            val locationId = LocationIds.normalizeId(key)
            val isFixed = (value.getFixedId() != null)
            // A location with no weather, no fixed id and no pin is not added here; it survives
            // only if another rule adds it.
            if (value.getWeather() == null && !isFixed && !value.isPinned()) {
                continue
            }
            if (ids.contains(locationId)) {
                continue
            }
            ids.add(locationId)
        }
        val delta = HashSet<String>()
        for (id in ids) {
            var info = collection.get(id)
            if (info == null) {
                // An id with no stored info only logs a warning and contributes no parent, but it
                // stays in the result.
                Log2.warn("info is null, locationId=" + id + ", fixedHomeId=" + fixedHomeId)
                continue
            }
            val parentId = info.serverInfo.getParentId()
            if (parentId != null) {
                delta.add(LocationIds.normalizeId(parentId))
            }
        }
        ids.addAll(delta)
        return ids
    }

    /**
     * Normalizes each stored key, checks it against collectLocationIds and removes the rest. If a
     * home location reaches the removal loop, it throws; locations removed before that point stay
     * removed.
     */
    fun purgeUnusedLocations() {
        val usage = collectLocationIds()
        val collection = LocationInfos
        val locations = collection.getAll()
        val unused = ArrayList<String>()
        for (id in locations.keys) {
            val dbId = LocationIds.normalizeId(id)
            if (usage.contains(dbId)) {
                continue
            }
            // The location normalized from "2640729" is always skipped, so it is never purged.
            if (LocationIds.normalizeId("2640729") == LocationIds.normalizeId(dbId)) {
                // dont remove Oxford
                continue
            }
            unused.add(dbId)
        }
        Log2.debug("purgeLocations: unused " + unused.size + " of " + locations.size)

        if (unused.isEmpty()) {
            return
        }

        // remove unused locations
        for (id in unused) {
            // unused holds normalized ids, so each is denormalized to find its map key. The !!
            // throws if that round trip does not give back the original key.
            val landscapeId = LocationIds.denormalizeId(id)
            val item = locations.get(landscapeId)!!
            Log2.debug("location purged, id=$landscapeId")
            if (item.getId() == landscapeModel.getHomeId()) {
                throw IllegalStateException("Attempt to delete home")
            }
            LocationInfos.remove(item)
            if ("gn:2640729" == item.serverInfo.getId()) {
                throw IllegalStateException("removing Oxford")
            }
        }
    }

    /**
     * Each name gets a 25% share. A draw of 0.1 picks platformBetaName, 0.3 picks
     * platformThirdName, 0.6 picks platformFourthName and 0.8 picks platformAltName.
     */
    private fun pickServerName(): String {
        var result: String = platformAltName
        val random = Math.random()
        if (random < 0.25) {
            result = platformBetaName
        } else if (random < 0.50) {
            result = platformThirdName
        } else if (random < 0.75) {
            result = platformFourthName
        }
        return result
    }

    /**
     * Splits clients evenly: a draw below 0.5 picks locationServerName, otherwise
     * locationServerAltName.
     */
    private fun pickServerLocation(): String {
        var result = locationServerAltName
        val random = Math.random()
        if (random < 0.5) {
            result = locationServerName
        }
        return result
    }


    /**
     * Sets UrlConfig's base URL, client id, API version and shared query parameters, then the
     * location server URL. In debug builds the beta names replace the random picks. A DebugOptions
     * server URL, when set, also overrides the main one.
     */
    fun initYoServers() {
        var serverName = pickServerName()
        if (Config.isDebug) {
            serverName = betaServerName
        }
        var serverUrl = "http://$serverName.forecast-app.example"
        Log2.debug("initYoServers(), server name=$serverName")
        if (Config.isDebug && DebugOptions.getServerUrl() != null) {
            serverUrl = DebugOptions.getServerUrl()
        }
        val clientId = PreferenceStore.getString("client_id")
        val urlConfig = UrlConfig
        urlConfig.configure(serverUrl, clientId)
        val CURRENT_API = 2
        UrlConfig.apiVersion = CURRENT_API
        val props = UrlConfig.params
        props.put("client", platformName)
        try {
            val context = ContextHolder.getContext()
            val pi: PackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
            props.put("build", pi.versionName)
            if (PlatformInfo.store == AppStore.HUAWEI) {
                props.put("hms", null)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // The lookup is for the app's own package, so a missing package is treated as fatal.
            throw RuntimeException(e)
        }
        // The same parameters, including client and build, are also turned into the query string
        // handed to LocationIdUtil.
        val locationQuery = Strings.toQueryString(props)
        LocationIdUtil.setQueryParams(locationQuery)
        var locationServer = pickServerLocation()
        if (Config.isDebug) {
            locationServer = betaLocationServerName
        }
        var locationServerUrl = "http://$locationServer.forecast-app.example"
        UrlConfig.locationServerUrl = locationServerUrl
        Log2.debug("YoServer.locationServerUrl=" + UrlConfig.locationServerUrl)
    }

    /**
     * Runs once, on a worker thread. Landscapes are read from the database before locations load;
     * then the home id is checked against the loaded LocationInfos.
     */
    fun loadInWorkerThread() {
        ThreadController.assertWorkerThread()
        if (initialized) throw IllegalStateException("Already initialized")
        initialized = true
        YoRepository.landscapeRepository.readFromDatabase()

        locationLoader.load()

        val homeId = landscapeModel.getHomeId()
        val locationInfoCollection = LocationInfos
        val homeInfo = locationInfoCollection.get(homeId)
        Log2.debug("HostModel.loadInWorkerThread(), homeId=" + homeId + ", homeInfo=" + (homeInfo != null))
        // A missing home throws in debug builds. In release builds it is reported with the home id
        // attached, and the default home is assigned so startup continues.
        if (homeInfo == null) {
            val v = Diagnostics
            v.setExtra("homeId", homeId)
            val exception = IllegalStateException("homeInfo is null, Oxford assigned")
            if (Config.isDebug) {
                throw exception
            }
            v.reportException(exception)
            val landscapeModel = LocationModelHolder.get()
            landscapeModel.assignDefaultHome()
        }
    }

    /**
     * Starts the loader, enables change events and registers locationListener, then starts
     * landscape repository listening.
     */
    fun startLocationListening() {
        locationLoader.start()
        val locationInfoCollection = LocationInfos
        locationInfoCollection.setListening(true)
        locationInfoCollection.getOnChange().add(locationListener)
        YoRepository.landscapeRepository.startModelListening()
    }

    /**
     * Store-dependent links and titles, picked from PlatformInfo.store and the current edition on
     * every read.
     */
    class StoreLinks {
        val appUrl: String
            get() {
                val appUrl: String
                if (PlatformInfo.store == AppStore.SAMSUNG_APPS) {
                    appUrl = if (edition === AppEdition.UNLIMITED) "samsungapps://ProductDetail/com.example.weather" else "samsungapps://ProductDetail/com.example.weather.free"
                } else if (PlatformInfo.store == AppStore.AMAZON) {
                    appUrl = if (edition === AppEdition.UNLIMITED) "http://www.amazon.com/gp/mas/dl/android?p=com.example.weather" else "http://www.amazon.com/gp/mas/dl/android?p=com.example.weather.free"
                } else if (PlatformInfo.store == AppStore.HUAWEI) {
                    appUrl = "https://appgallery.huawei.com/#/app/HUAWEI_APP_ID"
                } else {
                    appUrl = if (edition === AppEdition.UNLIMITED) "https://play.google.com/store/apps/details?id=com.example.weather&referrer=utm_source%3Dforecastapp_free" else "https://play.google.com/store/apps/details?id=com.example.weather.free"
                }
                return appUrl
            }

        val storeLink: String
            get() {
                return appUrl
            }

        /**
         * The checks run in order: the store match returns first, then the local-server flag, then
         * a store-based default.
         */
        val supportLink: String
            get() {
                if (PlatformInfo.store == AppStore.HUAWEI) {
                    return "https://appgallery.huawei.com/#/app/HUAWEI_APP_ID"
                }
                if (useLocalServer) {
                    return "http://forecast-app.example"
                }
                return if (PlatformInfo.store == AppStore.AMAZON) "http://links.example/amazon" else "https://links.example/app"
            }

        val appTitle: String
            get() {
                // Only the UNLIMITED edition gets the longer title.
                return if (edition === AppEdition.UNLIMITED) "ForecastAppWeather" else "ForecastApp"
            }

        /**
         * Unlike appUrl, this ignores the edition and always points to the unlimited listing. A
         * store without its own branch here falls to the default link.
         */
        val storeUrl: String
            get() {
                return if (PlatformInfo.store == AppStore.SAMSUNG_APPS) {
                    "samsungapps://ProductDetail/com.example.weather"
                } else if (PlatformInfo.store == AppStore.AMAZON) {
                    "http://www.amazon.com/gp/mas/dl/android?p=com.example.weather"
                } else {
                    "https://play.google.com/store/apps/details?id=com.example.weather&referrer=utm_source%3Dforecastapp_free"
                }
            }

        val isFreeEdition: Boolean
            get() {
                return edition === AppEdition.FREE
            }
    }

    enum class AppEdition {
        UNLIMITED,
        FREE
    }
}
