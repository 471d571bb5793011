/*
 * Resolves the server addresses anew on each call from system properties, falling back to the
 * values stored by configure and the locationServerUrl setter. It also keeps the arguments added
 * to weather requests. Because the property is read every time, changing it at run time switches
 * servers on the next call.
 */
package app.lib.model.weather.server

import rs.lib.mp.collections.KeyValueMap

/**
 * Addresses of the app's servers and the arguments sent with every weather request.
 *
 * The weather address comes from the system property `weather.server.url`: "local" (the default)
 * starts the local weather server stand-in and uses its http://127.0.0.1:<port> address,
 * "config" uses the address given to [configure], anything else is used as the address itself.
 * The location server's address comes the same way from `location.server.url`: "local" (the
 * default) is the local server stand-in on this machine, "config" the address the host model sets.
 */
object UrlConfig {
    /**
     * Lets Java code reach the object as UrlConfig.instance.
     */
    @JvmField
    val instance: UrlConfig = this

    /** Sent with every weather request; a null value is sent as a bare "&key". */
    @JvmField
    val globalArguments = KeyValueMap<String, String>()

    /** The server API version, 0 leaves it out of the URL. */
    @JvmField
    var version: Int = 0

    /**
     * Another name for version; reading or writing either one uses the same field.
     */
    var apiVersion: Int
        get() = version
        set(value) {
            version = value
        }

    /**
     * The same map as globalArguments, not a copy.
     */
    val params: KeyValueMap<String, String>
        get() = globalArguments

    private var configuredBaseUrl: String? = null
    /**
     * Always empty; getUrlSuffix returns it.
     */
    private val urlSuffix: String = ""

    private var configuredLocationServerUrl: String = ""

    var locationServerUrl: String
        get() {
            // With the property set to "config" and no setter call yet, the result is the empty
            // string.
            val setting = System.getProperty("location.server.url") ?: "local"
            return when (setting) {
                "local" -> yo.lib.mp.model.location.server.LocalLocationServer.start().url
                "config" -> configuredLocationServerUrl
                else -> setting
            }
        }
        set(value) {
            configuredLocationServerUrl = value
        }

    /** The weather server's address and this install's client id, sent as "cid". */
    fun configure(baseUrl: String, clientId: String?) {
        configuredBaseUrl = baseUrl
        // A null clientId keeps any cid put earlier.
        if (clientId != null) globalArguments.put("cid", clientId)
    }

    fun getBaseUrl(): String {
        // With "config" set but no configure call, this throws IllegalStateException instead of
        // returning an empty address.
        val setting = System.getProperty("weather.server.url") ?: "local"
        return when (setting) {
            "local" -> LocalWeatherServer.start().url
            "config" -> configuredBaseUrl ?: throw IllegalStateException("weather server not configured")
            else -> setting
        }
    }

    fun getUrlSuffix(): String = urlSuffix

    /** The same as [locationServerUrl]. */
    fun getLocationServerBaseUrl(): String = locationServerUrl

}
