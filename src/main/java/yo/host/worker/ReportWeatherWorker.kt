/*
 * Rebuilds the report from its input data, turns it into form fields and posts them with
 * UgcWebClient, completing the work's future from the client's callback. The pending call is kept
 * so onStopped can cancel it. enqueue gives every report one unique name, and cancel removes
 * whichever one is queued.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import app.ugc.UgcWebClient
import com.google.common.util.concurrent.ListenableFuture
import rs.lib.mp.Log2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Sends the user's weather report to the user-content server once the network is up; a failed
 * post is retried by WorkManager.
 */
class ReportWeatherWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    private var call: UgcWebClient.Cancellable? = null

    override fun startWork(): ListenableFuture<Result> {
        val request = ReportWeatherRequest.fromData(inputData)
        return CallbackToFutureAdapter.getFuture { completer ->
            val client = UgcWebClient()
            // The callback is set before posting, so this call's result reaches the completer; ok
            // false asks WorkManager for a retry.
            client.onResult = { ok ->
                Log2.log(LOG_TAG, "report sent: $ok")
                completer.set(if (ok) Result.success() else Result.retry())
            }
            call = client.postWeather(toFields(request))
            "ReportWeatherWorker"
        }
    }

    override fun onStopped() {
        // Does nothing when postWeather has not yet returned a handle.
        call?.cancel()
    }

    companion object {
        private const val LOG_TAG = "ReportWeatherWorker"
        const val WORK_NAME = "report_weather"

        /** The form the server takes: the reading, the time in GMT, the place. */
        @JvmStatic
        fun toFields(request: ReportWeatherRequest): Map<String, String> {
            // LinkedHashMap keeps the fields in insertion order.
            val fields = LinkedHashMap<String, String>()
            request.weather?.let { fields["weather"] = it }
            // Milliseconds to whole seconds, truncated: 90500 becomes "90".
            fields["keepInterval"] = (request.keepInterval / 1000).toString()
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            // Example: time 0 formats as "1970-01-01T00:00:00Z", whatever the device's zone.
            fields["time"] = format.format(Date(request.time))
            fields["lat"] = request.latitude.toString()
            fields["lon"] = request.longitude.toString()
            fields["altitude"] = request.altitude.toString()
            // A NaN accuracy is left out rather than sent as text, like a null weather or location
            // id.
            if (!request.accuracy.isNaN()) fields["accuracy"] = request.accuracy.toString()
            request.locationId?.let { fields["locationId"] = it }
            return fields
        }

        /** Queues the report; a newer report replaces one not sent yet. */
        @JvmStatic
        fun enqueue(context: Context, request: ReportWeatherRequest) {
            val work = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java)
                .setInputData(request.toData())
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkerController.getWorkManager(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, work)
        }

        @JvmStatic
        fun cancel(context: Context) {
            WorkerController.getWorkManager(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
