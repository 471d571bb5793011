/*
 * Wraps a FirebaseRemoteConfig instance, the shared one unless another is passed. Defaults are set
 * at construction and reads go straight to it. A fetch runs as an app Task whose completion turns
 * into done or errorFinish. Fetched values reach the reads only after activate.
 */
package yo.host.remoteconfig

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import yo.app.R

/**
 * The app's remote configuration over Firebase Remote Config: the app's defaults
 * (R.xml.remote_config_defaults) until a fetched and activated value replaces them.
 */
class RemoteConfig(private val firebase: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()) {

    init {
        firebase.setDefaultsAsync(R.xml.remote_config_defaults)
    }

    /** Puts the values of the last successful fetch in force. */
    fun activate() {
        firebase.activate()
    }

    /** A task that fetches the server's values, reusing ones younger than [cacheExpirationSec]. */
    fun createFetchTask(cacheExpirationSec: Long): Task = FetchTask(firebase, cacheExpirationSec)

    fun getBoolean(key: String): Boolean = firebase.getBoolean(key)

    fun getLong(key: String): Long = firebase.getLong(key)

    /** Null when neither the defaults nor the server hold [key]. */
    fun getString(key: String): String? {
        // getKeysByPrefix returns every key that starts with key, so contains checks for the exact
        // key. For example, with only "ab" known, "a" gives null rather than the library's
        // fallback value.
        if (!firebase.getKeysByPrefix(key).contains(key)) {
            return null
        }
        return firebase.getString(key)
    }

    private class FetchTask(private val firebase: FirebaseRemoteConfig, private val cacheExpirationSec: Long) : Task() {
        override fun doStart() {
            // The listener runs later and returns at once if the task has already finished by
            // then, so the task finishes at most once from here.
            firebase.fetch(cacheExpirationSec).addOnCompleteListener { result ->
                if (isFinished) return@addOnCompleteListener
                if (result.isSuccessful) {
                    done()
                } else {
                    val error = RsError("error", "Remote config fetch failed")
                    // The library's exception, when there is one, goes only into the internal
                    // message; the error's own message stays fixed.
                    error.internalMessage = result.exception?.toString()
                    errorFinish(error)
                }
            }
        }
    }
}
