/*
 * Runs the whole load on a new thread and hands the result back on the task's thread. load picks a
 * sample size and retries decode with a coarser one on OutOfMemoryError; decode builds the RGBA
 * buffer in rsBitmap and, when asked, maskBitmap8; readBitmap and open fetch each file from
 * wherever the landscape id points. rsBitmap belongs to this task until it is passed to the
 * texture, and is released on cancel, error or a late finish.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.opengl.GLES20
import app.Constants
import app.texture.BitmapTexture
import app.util.Strings
import rs.lib.android.bitmap.BitmapUtil
import rs.lib.android.bitmap.RsBitmap
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.locale.Localization
import rs.lib.mp.texture.Task
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.utils.ExifUtils
import yo.lib.utils.IoUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Loads a photo landscape view's photo (`photo.jpg`) with its land mask (`mask.png`, opaque over
 * the land) into the texture: RGBA pixels whose alpha is the mask, so the sky shows through
 * where the mask is clear. The files are named `<viewId>_photo.jpg` for a view with an id, and
 * read from the landscape's folder, its zip, its `content://` zip or its assets. The photo is
 * decoded on a worker thread, reduced by a power of two to about the display size (more when
 * memory runs out), turned by its EXIF orientation. With [createMaskBitmap8] the mask is also
 * kept as an alpha bitmap ([maskBitmap8]), for hit tests on the land.
 */
class PhotoTextureLoadTask(
    private val photoTexture: BitmapTexture,
    private val viewInfo: LandscapeViewInfo,
    private val cleanAlphaForFirstPixelRow: Boolean
) : Task() {
    var createMaskBitmap8 = false
    var maskBitmap8: Bitmap? = null
        private set
    private var rsBitmap: RsBitmap? = null
    private var sampleSize = 1

    init {
        texture = photoTexture
        name = "PhotoTextureLoadTask, id=${viewInfo.landscapeInfo.id}"
        isUserCanRetryAfterError = true
    }

    class Builder(private val texture: BitmapTexture, private val viewInfo: LandscapeViewInfo) : Task.Builder() {
        var cleanAlphaForFirstPixelRow = false

        override fun create(): Task = PhotoTextureLoadTask(texture, viewInfo, cleanAlphaForFirstPixelRow)
    }

    override fun doStart() {
        val thread = threadController
        Thread {
            // Only IOException and RuntimeException become an error finish; a RuntimeException is
            // also logged.
            val error = try {
                load()
                null
            } catch (e: IOException) {
                RsError("error", Localization.translate("Error"), e.message)
            } catch (e: RuntimeException) {
                Log2.error(e)
                RsError("error", Localization.translate("Error"), e.message)
            }
            thread.post {
                // Runs on the task's thread. A task that is already finished, cancelled or
                // disposed keeps nothing, and the bitmap is released.
                if (isFinished) {
                    releaseResult()
                } else if (error != null) {
                    releaseResult()
                    errorFinish(error)
                } else if (isCancelled || isDisposed()) {
                    releaseResult()
                } else {
                    photoTexture.setRsBitmapAndResetPath(checkNotNull(rsBitmap))
                    photoTexture.sampleSize = sampleSize
                    // The texture owns the bitmap now, so clearing rsBitmap keeps releaseResult
                    // from freeing it.
                    rsBitmap = null
                    done()
                }
            }
        }.start()
    }

    override fun doCancel() {
        releaseResult()
    }

    private fun releaseResult() {
        rsBitmap?.release(name ?: "")
        rsBitmap = null
        // maskBitmap8 is recycled only when the task was cancelled.
        if (isCancelled) {
            maskBitmap8?.recycle()
            maskBitmap8 = null
        }
    }

    /**
     * With view id v, photo.jpg becomes v_photo.jpg; a null id keeps the bare name.
     */
    private fun fileName(name: String): String = viewInfo.id?.let { "${it}_$name" } ?: name

    private fun load() {
        val photoName = fileName("photo.jpg")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Only the bounds are read here, to choose the sample size before any pixels are decoded.
        open(photoName).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0) throw IOException("Can't decode $photoName")
        // A 4000 px wide photo on a 1920 x 1080 display gives ratio 2.08, truncated to 2 before
        // Strings.floorPowerOfTwo; a ratio below 1 is raised to 1.
        val ratio = bounds.outWidth.toFloat() / maxOf(Constants.getDisplayWidth(), Constants.getDisplayHeight())
        sampleSize = maxOf(1, Strings.floorPowerOfTwo(ratio.toInt().coerceAtLeast(1)))
        while (true) {
            try {
                decode(photoName)
                return
            } catch (e: OutOfMemoryError) {
                // Starting at 2, tries run at 2, 4, 8 and 16; an out-of-memory error at 16 ends as
                // an IOException.
                if (sampleSize >= 16) throw IOException("Not enough memory for $photoName")
                sampleSize *= 2
            }
        }
    }

    private fun decode(photoName: String) {
        val photo = readBitmap(photoName) ?: throw IOException("Can't decode $photoName")
        val w = photo.width
        val h = photo.height
        // The pixels are copied out and the photo bitmap recycled before the mask bitmap is
        // decoded.
        val pixels = IntArray(w * h)
        photo.getPixels(pixels, 0, w, 0, 0, w, h)
        photo.recycle()

        var mask = readBitmap(fileName("mask.png"))
        // A mask of another size is scaled with filtering to the photo's size, so index i in both
        // arrays is the same point.
        if (mask != null && (mask.width != w || mask.height != h)) {
            val scaled = Bitmap.createScaledBitmap(mask, w, h, true)
            mask.recycle()
            mask = scaled
        }
        // Without a mask every pixel stays opaque, and the first-row clearing and maskBitmap8 are
        // skipped.
        val alpha = IntArray(w * h) { 255 }
        if (mask != null) {
            val maskPixels = IntArray(w * h)
            mask.getPixels(maskPixels, 0, w, 0, 0, w, h)
            mask.recycle()
            for (i in alpha.indices) alpha[i] = Color.alpha(maskPixels[i])
            // the top row stays clear, so the edge of the texture does not smear land into the sky
            if (cleanAlphaForFirstPixelRow) for (x in 0 until w) alpha[x] = 0
            if (createMaskBitmap8) {
                val m = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8)
                // Each alpha moves to the top byte, the only one an ALPHA_8 bitmap keeps.
                m.setPixels(IntArray(w * h) { alpha[it] shl 24 }, 0, w, 0, 0, w, h)
                maskBitmap8 = m
            }
        }
        val buffer = ByteBuffer.allocate(w * h * 4)
        for (i in pixels.indices) {
            val p = pixels[i]
            // Bytes go in red, green, blue, alpha order per pixel, the layout GL_RGBA expects.
            buffer.put(Color.red(p).toByte()).put(Color.green(p).toByte()).put(Color.blue(p).toByte()).put(alpha[i].toByte())
        }
        buffer.position(0)
        rsBitmap = RsBitmap(w, h, GLES20.GL_RGBA, buffer)
    }

    /** The image turned by its EXIF orientation, or null when the file is missing. */
    private fun readBitmap(name: String): Bitmap? {
        // A missing file shows up as an IOException while reading EXIF, and null tells the caller
        // there is no such image; decode requires the photo, but the mask is optional.
        val angle = try {
            open(name).use { ExifUtils.getRotation(BufferedInputStream(it)) }
        } catch (e: IOException) {
            return null
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // The file is opened a second time because the EXIF read used up the first stream.
        val bitmap = open(name).use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        return BitmapUtil.rotateBitmap2(bitmap, angle)
    }

    private fun open(name: String): InputStream {
        val info = viewInfo.landscapeInfo
        val id = checkNotNull(info.id)
        val context = ContextHolder.getContext()
        // For a content URL the zip is scanned from its start on each open and returned positioned
        // at the entry, so reading the stream yields that entry's bytes.
        if (LandscapeInfo.isContentUrl(id)) {
            val zip = ZipInputStream(context.contentResolver.openInputStream(Uri.parse(id)) ?: throw IOException("Can't open $id"))
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.name == name) return zip
            }
            IoUtils.closeSilently(zip)
            throw IOException("$name missing in $id")
        }
        val localPath = checkNotNull(info.localPath) { "localPath missing, id=$id" }
        if (LandscapeInfo.isAssetsUrl(id)) {
            return context.assets.open("$localPath/$name")
        }
        // A file at localPath is a zip; otherwise localPath is a folder holding the files.
        val file = File(localPath)
        if (file.isFile) {
            val zip = ZipFile(file)
            val entry = zip.getEntry(name)
            if (entry == null) {
                zip.close()
                throw IOException("$name missing in $localPath")
            }
            val stream = zip.getInputStream(entry)
            // Closing the returned stream also closes the ZipFile, which must stay open while the
            // entry is read.
            return object : java.io.FilterInputStream(stream) {
                override fun close() {
                    super.close()
                    zip.close()
                }
            }
        }
        return File(file, name).inputStream()
    }
}
