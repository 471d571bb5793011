/*
 * Runs one GET per start on a daemon thread through a shared OkHttp client with a 15 s connect
 * timeout and a 30 s read timeout. The worker only builds a result or an RsError; everything that
 * touches task state is posted back through threadController, where a task that has already
 * finished is left alone. Connection failures become "noConnection", while HTTP failures and
 * unparseable bodies become "error".
 */
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Downloads a JSON document with an HTTP GET on a worker thread and finishes on the thread that
 * created the task. A reply that is a JSON object gets the reply's `Cache-Control: max-age` as
 * `httpHeaders.maxAge`. Subclasses check the document in [doJsonComplete], which may end the task
 * with [errorFinish]; otherwise the task ends successfully.
 */
open class JsonDownloadTask(private val url: String) : Task() {

    var json: JsonElement? = null
        private set

    var isManual = false

    fun getUrl(): String = url

    override fun doStart() {
        val worker = Thread({ download() }, "JsonDownloadTask")
        // Daemon, so a download still running never keeps the process alive.
        worker.isDaemon = true
        worker.start()
    }

    private fun download() {
        var parsed: JsonElement? = null
        var error: RsError? = null
        try {
            val request = Request.Builder().url(url).build()
            // use closes the response and its body whether or not reading succeeds.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    error = RsError("error", "Server error", "HTTP ${response.code}, url=$url")
                } else {
                    parsed = Json.parseToJsonElement(body)
                    // For "Cache-Control: public, max-age=300" the regex captures "300", which is
                    // kept as text.
                    val maxAge = response.header("Cache-Control")?.let { MAX_AGE.find(it)?.groupValues?.get(1) }
                    val obj = parsed
                    // Only object replies get the field, and an httpHeaders key already in the
                    // document is never overwritten.
                    if (obj is JsonObject && maxAge != null && !obj.containsKey("httpHeaders")) {
                        parsed = JsonObject(obj + ("httpHeaders" to JsonObject(mapOf("maxAge" to JsonPrimitive(maxAge)))))
                    }
                }
            }
        } catch (e: IOException) {
            error = RsError("noConnection", "No connection", e.toString())
        } catch (e: IllegalArgumentException) {
            error = RsError("error", "Not a JSON document", e.toString())
        }
        threadController.post(Runnable {
            // A task that finished in the meantime ignores the late result.
            if (isFinished) return@Runnable
            val e = error
            if (e != null) {
                errorFinish(e)
                return@Runnable
            }
            // json is set before doJsonComplete() runs, so subclasses can check it before done().
            json = parsed
            doJsonComplete()
            done()
        })
    }

    /** Called with [json] set; may call [errorFinish]. */
    protected open fun doJsonComplete() {
    }

    override fun log(message: String) {
    }

    companion object {
        /**
         * Captures only the digits after max-age=.
         */
        private val MAX_AGE = Regex("max-age=(\\d+)")
        /**
         * One client is shared by all download tasks.
         */
        private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }
}
