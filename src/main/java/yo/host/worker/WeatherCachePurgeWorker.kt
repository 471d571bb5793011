/*
 * A daily WorkManager job that lists the weather cache directory and deletes regular files older
 * than a week by last-modified time. Only deletions that succeed are counted.
 */
package yo.host.worker

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import rs.lib.mp.Log2
import shared.lib.app.model.weather.cache.WeatherCacheLoadTask
import java.util.concurrent.TimeUnit

/**
 * Once a day: deletes weather cache files not written for [MAX_AGE_MS].
 */
class WeatherCachePurgeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val count = purge(System.currentTimeMillis())
        Log2.debug("WeatherCachePurgeWorker: $count files purged")
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "weather_cache_purge"
        /**
         * 7 × 24 × 3600 × 1000 = 604,800,000 ms.
         */
        const val MAX_AGE_MS = 7 * 24 * 3600 * 1000L

        @JvmStatic
        fun purge(now: Long): Int {
            // A missing or unreadable directory makes listFiles return null, which counts as
            // nothing purged.
            val files = WeatherCacheLoadTask.getCacheDir().listFiles() ?: return 0
            var count = 0
            for (file in files) {
                // The age must exceed the limit strictly: a file modified 8 days before now is
                // 691,200,000 ms old and is deleted, while one exactly 7 days old stays.
                // Subdirectories are skipped.
                if (file.isFile && now - file.lastModified() > MAX_AGE_MS && file.delete()) {
                    count++
                }
            }
            return count
        }

        @JvmStatic
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(WeatherCachePurgeWorker::class.java, 1, TimeUnit.DAYS).build()
            // KEEP leaves an existing schedule running.
            WorkerController.getWorkManager(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
