/*
 * Builds the client lazily on first use, with 15 s connect and 30 s read timeouts that match
 * DownloadTask's; get and getClient return that same instance.
 */
package rs.lib.mp.net

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The app's one HTTP client, so every call shares its connection pool and threads. */
object HttpClients {
    /**
     * by lazy synchronizes by default, so concurrent first calls still build only one client.
     */
    private val shared: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun get(): OkHttpClient = shared

    @JvmStatic
    fun getClient(): OkHttpClient = shared
}
