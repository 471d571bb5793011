/*
 * Runs through doRun: it either reuses the given MaskResult or posts the photo for detection. It
 * records the result in a MaskHolder before downloading, so after a failure a caller can retry the
 * download from getMaskHolder. Each failing step calls errorFinishThreadSafe and returns null,
 * which stops doRun. The mask is scaled to the photo's size when the two differ.
 */
package app.sky

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.mask.MaskResult
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.RunnableTask
import app.sky.server.LocalSkyMaskServer

/**
 * Finds the sky of a photo on the sky-detection server: sends the [photo] as a JPEG to
 * `<server>/sky/detect`, which answers `{"mask": "<url>"}` (or `{"error": "<code>"}`, e.g.
 * "sky_not_found"), then downloads that mask, a PNG of the photo's size that is opaque where the
 * sky is. Given a [result] of an earlier detection, only the mask is downloaded again.
 *
 * On failure [getError] tells why: "maskDownloadError" when the detection worked but the mask did
 * not come ([getMaskHolder] then holds the detection's result), with [RsError.userMessage] set when
 * the server answered with an error code.
 */
class SkyMaskTask @JvmOverloads constructor(
    private val photo: Bitmap?,
    private val result: MaskResult? = null
) : RunnableTask<Bitmap>() {

    /** The detection result whose mask is downloaded. */
    class MaskHolder(private val result: MaskResult) {
        fun getResult(): MaskResult = result
    }

    private var maskHolder: MaskHolder? = null

    @Volatile
    private var mask: Bitmap? = null

    init {
        name = "SkyMaskTask"
    }

    fun getMask(): Bitmap? = mask

    fun getMaskHolder(): MaskHolder? = maskHolder

    override fun doRun() {
        // A failed detect has already finished the task with an error, so the bare return leaves
        // maskHolder null.
        val maskResult = result ?: detect() ?: return
        maskHolder = MaskHolder(maskResult)
        mask = downloadMask(maskResult)
    }

    private fun detect(): MaskResult? {
        // A task made with neither photo nor result throws IllegalStateException here.
        val photo = checkNotNull(photo) { "no photo to detect the sky of" }
        val bytes = ByteArrayOutputStream()
        photo.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        val url = getServerUrl() + "/sky/detect"
        Log2.log("SkyMaskTask", "detect: $url, ${photo.width}x${photo.height}")
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            // 15 s to connect and 60 s to read, twice the mask download's read limit.
            connection.connectTimeout = 15000
            connection.readTimeout = 60000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "image/jpeg")
            connection.outputStream.use { it.write(bytes.toByteArray()) }
            val code = connection.responseCode
            // Error statuses carry their body in errorStream, which can be null; a missing body
            // becomes an empty text.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.use { String(it.readBytes()) } ?: ""
            val json = JsonUtils.parseOrNull(text)
            val errorCode = JsonUtils.getString(json, "error")
            val maskUrl = JsonUtils.getString(json, "mask")
            // An error code fails the task even when a mask is also present. userMessage then
            // carries that code, or null when only the mask was missing.
            if (errorCode != null || maskUrl == null) {
                val error = RsError("detectionError", Localization.translate("Error"), "HTTP $code, $text")
                error.userMessage = errorCode
                errorFinishThreadSafe(error)
                return null
            }
            // Resolves maskUrl against the detect URL: a relative "masks/1.png" becomes
            // "<server>/sky/masks/1.png", while an absolute URL stays as it is.
            return MaskResult(URL(URL(url), maskUrl).toString())
        } catch (e: IOException) {
            errorFinishThreadSafe(RsError("detectionError", Localization.translate("Network error"), "${e.message}, url=$url"))
            return null
        } finally {
            connection?.disconnect()
        }
    }

    private fun downloadMask(result: MaskResult): Bitmap? {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(result.maskUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            val code = connection.responseCode
            // Only 200 counts as success; any other status ends the task with maskDownloadError.
            if (code != 200) {
                maskDownloadError("HTTP $code, url=${result.maskUrl}")
                return null
            }
            val bytes = connection.inputStream.use { it.readBytes() }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap == null) {
                maskDownloadError("mask not decoded, url=${result.maskUrl}")
                return null
            }
            // With only a result and no photo, the mask keeps its own size.
            val photo = photo ?: return bitmap
            if (bitmap.width == photo.width && bitmap.height == photo.height) return bitmap
            // Filtered scaling to the photo's exact size: for example, a 512×384 mask for a
            // 2048×1536 photo is enlarged four times.
            return Bitmap.createScaledBitmap(bitmap, photo.width, photo.height, true)
        } catch (e: IOException) {
            maskDownloadError("${e.message}, url=${result.maskUrl}")
            return null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * This code is what tells callers that maskHolder is set and that a retry can skip detection.
     */
    private fun maskDownloadError(details: String) {
        errorFinishThreadSafe(RsError("maskDownloadError", Localization.translate("Network error"), details))
    }

    companion object {
        /**
         * The detection server's address, from the system property `sky.detection.server.url`:
         * "local" (the default) starts the local stand-in, anything else is the address itself.
         */
        @JvmStatic
        fun getServerUrl(): String {
            val setting = System.getProperty("sky.detection.server.url") ?: "local"
            // A trailing slash is trimmed so that appending "/sky/detect" gives a single slash.
            // The local address is used unchanged.
            return if (setting == "local") LocalSkyMaskServer.start().url else setting.trimEnd('/')
        }
    }
}
