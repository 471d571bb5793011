package yo.lib.gl.stage.landscape.photo

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import rs.lib.mp.LogBuffer
import app.texture.BitmapTexture as LoadableTexture
import rs.lib.android.bitmap.BitmapData
import rs.lib.android.bitmap.BitmapDataImpl
import rs.lib.mp.texture.Task as LoadTask
import rs.lib.mp.display.Rectangle
import rs.lib.mp.task.BuilderTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent

/**
 * Loads the textures of a photo landscape as one composite task: the photo with its 8-bit mask,
 * plus optional depth, parallax and water-mask textures. doStart checks that a content URI or
 * local path exists, queues a file download first for http ids, and then queues one load subtask
 * per texture, all joined as "successive". doFinish either disposes everything on cancel or error,
 * or keeps the results, derives scale, fills in the water mask bounds and posts GL texture
 * creation to the GL thread. getMaskAABB gives the normalized bounds of the non-zero pixels in a
 * one-byte-per-pixel mask.
 */
class PhotoLoadTask(private val landscapeView: PhotoLandscapeView): CompositeTask() {
    /**
     * Kept so doFinish can check the parallax load's own error, since that subtask is added as
     * optional.
     */
    private var parallaxTextureLoadTask: LoadTask? = null
    /**
     * Set in doStart; doFinish reads it before anything else and uses it to cancel the load or to
     * take its mask bitmap.
     */
    private var photoTextureLoadTask: PhotoTextureLoadTask? = null
    var texture: LoadableTexture? = null
        private set
    var parallaxTexture: LoadableTexture? = null
        private set
    var depthTexture: LoadableTexture? = null
        private set
    var waterMaskTexture: LoadableTexture? = null
        private set
    /**
     * Reciprocal of the photo texture's sample size: a sample size of 2 gives 0.5.
     */
    var scale: Float = 1f
    /**
     * Taken from the photo load task on success; on cancel or error the task's bitmap is recycled
     * instead and this stays null.
     */
    var maskBitmap8: Bitmap? = null
        private set

    init {
        if (landscapeView.landscape == null) {
            throw IllegalStateException("view.landscape is null unexpectedly")
        }
        name = "PhotoLoadTask(), landscape.id=${landscapeView.info.landscapeInfo.id}"
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    override fun doFinish(e: TaskEvent) {
        val photoTextureLoadTask = photoTextureLoadTask  ?: throw IllegalStateException("Required value was null.")
        super.doFinish(e)
        // On cancel or error every loaded texture is released.
        if (isCancelled || error != null) {
            waterMaskTexture?.dispose()
            waterMaskTexture = null
            if (texture != null) {
                texture?.dispose()
                texture = null
            }
            if (depthTexture != null) {
                depthTexture?.dispose()
                depthTexture = null
            }

            if (parallaxTexture != null) {
                parallaxTexture?.dispose()
                parallaxTexture = null
            }

            // A photo task still running is cancelled; otherwise its mask bitmap, never handed out
            // on this path, is recycled and the reference dropped.
            if (photoTextureLoadTask.isRunning) {
                photoTextureLoadTask.cancel()
            } else {
                photoTextureLoadTask.maskBitmap8?.recycle()
                this.photoTextureLoadTask = null
            }
            return
        }

        // An optional parallax failure does not stop the finish; the texture is dropped so readers
        // see null instead of a half-loaded texture.
        if (parallaxTextureLoadTask?.error != null) {
            parallaxTexture?.dispose()
            parallaxTexture = null
        }

        val texture = texture  ?: throw IllegalStateException("Required value was null.")
        scale = 1 / texture.sampleSize.toFloat()
        maskBitmap8 = photoTextureLoadTask.maskBitmap8
        val waterTexture = waterMaskTexture
        val waterMaskBitmapData = waterTexture?.bitmap
        // A water mask bitmap exists only if that optional load produced one.
        if (waterMaskBitmapData != null) {
            val water = landscapeView.info.water ?: throw IllegalStateException("Required value was null.")
            val waterManifest = water.manifest
            val waterMaskRect = water.maskRect
            // The bounds are computed from the bitmap only once and cached in water.maskRect;
            // later loads copy the cached rectangle into the manifest.
            if (waterMaskRect == null) {
                waterManifest.maskAabb = getMaskAABB(waterMaskBitmapData)
                water.maskRect = Rectangle(waterManifest.maskAabb.x, waterManifest.maskAabb.y, waterManifest.maskAabb.width, waterManifest.maskAabb.height)
            } else {
                waterManifest.maskAabb = waterMaskRect
            }
        }

        // GL textures are created on the renderer's thread
        val renderController = texture.textureManager
        // GL textures are created in a posted block; the isDisposed check covers disposal of the
        // photo texture before the block runs.
        renderController.glThread.post {
            if (texture.isDisposed) return@post
            texture.createGLTexture()
            depthTexture?.createGLTexture()
            parallaxTexture?.createGLTexture()
            waterMaskTexture?.createGLTexture()
        }
    }

    override fun doStart() {
        if (landscapeView.landscape == null) {
            throw IllegalStateException("myLandscapeView.landscape is null, v.isDisposed=${landscapeView.isDisposed}, v.isAttached=${landscapeView.isAttached}, v.name=${landscapeView.name}")
        }
        val myLandscapeInfo = landscapeView.info.landscapeInfo
        // The empty branch is the accepted case; a landscape with neither a content URI nor a
        // local path fails with the log text attached.
        if (myLandscapeInfo.isContentUri || myLandscapeInfo.localPath != null) {
        } else {
            throw RuntimeException("""
    myLandscapeInfo.localPath missing, url=${myLandscapeInfo.id}, myLandscapeInfo...
    $myLandscapeInfo, log...
    ${LogBuffer.text}
""".trimIndent())
        }

        var url = myLandscapeInfo.id
        val myPhotoInfo = landscapeView.info
        val manifest = myPhotoInfo.manifest
        val depthInfo = manifest.depthInfo
        val parallaxInfo = manifest.parallaxInfo
        val water = manifest.water
        if (url.startsWith("http") || url.startsWith("https")) {
            // The download subtask is built lazily on the main thread, and it is added before the
            // texture loads that read the files.
            val filesDownloadTask = BuilderTask(rs.lib.mp.thread.ThreadController.main(), object : TaskBuilder {
                override fun build(): Task {
                    var result = CompositeTask()
                    // If this composite has already finished when the builder runs, an empty task
                    // is returned and nothing is downloaded.
                    if (isFinished) return result
                    result.add(landscapeView.createFileDownloadTask("mask.png"))
                    result.add(landscapeView.createFileDownloadTask("photo.jpg"))
                    if (depthInfo != null) {
                        result.add(landscapeView.createFileDownloadTask("depth_map.jpg"))
                    }
                    if (parallaxInfo != null) {
                        // Parallax and water mask files are optional downloads, matching their
                        // optional load subtasks, while the mask, photo and depth files are
                        // required.
                        result.add(landscapeView.createFileDownloadTask("parallax_map.jpg"), isOptional = true)
                    }
                    if (water != null) {
                        result.add(landscapeView.createFileDownloadTask("water_mask.png"), isOptional = true)
                    }
                    return result
                }
            })
            filesDownloadTask.name = "PhotoLoadTask.filesDownloadTask"
            add(filesDownloadTask, false, "successive")
        }
        var manifestName = myLandscapeInfo.manifest.name
        val texture = LoadableTexture(landscapeView.getRenderer().renderController, 2)
        val builder = PhotoTextureLoadTask.Builder(texture, myPhotoInfo)
        builder.cleanAlphaForFirstPixelRow = true
        texture.loadTaskBuilder = builder
        var task = builder.create()
        task = task as PhotoTextureLoadTask
        // Makes the photo task produce maskBitmap8, which doFinish later exposes or recycles.
        task.createMaskBitmap8 = true
        photoTextureLoadTask = task
        texture.name = "photo, landscape.name=$manifestName"
        add(task, false, "successive")
        this.texture = texture
        if (depthInfo != null) {
            // A non-null info id prefixes the file name, so id "abc" gives "abc_depth_map.jpg"; a
            // null id gives "depth_map.jpg".
            val depthUrl = landscapeView.info.id?.let {"${it}_depth_map.jpg"} ?: "depth_map.jpg"
            val depthTexture = LoadableTexture(landscapeView.getRenderer().renderController, 2)
            val depthLoadTaskBuilder = LandscapeGrayscaleTextureLoadTask.Builder(depthTexture, myLandscapeInfo, depthUrl)
            val depthLoadTask = depthLoadTaskBuilder.create()
            // The depth load is not optional, so its failure fails the whole task and doFinish
            // then disposes every texture.
            add(depthLoadTask, isOptional = false, joinName = "successive")
            depthTexture.loadTaskBuilder = depthLoadTaskBuilder
            depthTexture.name = "depth, landscape.name=$manifestName"
            this.depthTexture = depthTexture
        }

        if (parallaxInfo != null) {
            val parallaxUrl = landscapeView.info.id?.let {"${it}_parallax_map.jpg"} ?: "parallax_map.jpg"
            val parallaxTexture = LoadableTexture(landscapeView.getRenderer().renderController, 2)
            val parallaxLoadTaskBuilder = LandscapeGrayscaleTextureLoadTask.Builder(parallaxTexture, myLandscapeInfo, parallaxUrl)
            val parallaxLoadTask = parallaxLoadTaskBuilder.create()
            parallaxTextureLoadTask = parallaxLoadTask
            add(parallaxLoadTask, isOptional = true, joinName = "successive")
            parallaxTexture.loadTaskBuilder = parallaxLoadTaskBuilder
            parallaxTexture.name = "parallax, landscape.name=$manifestName"
            this.parallaxTexture = parallaxTexture
        }

        if (water != null) {
            val waterMaskUrl = landscapeView.info.id?.let {"${it}_water_mask.png"} ?: "water_mask.png"
            val waterMaskTexture = LoadableTexture(landscapeView.getRenderer().renderController, 2)
            val waterMaskLoadTaskBuilder = LandscapeGrayscaleTextureLoadTask.Builder(waterMaskTexture, myLandscapeInfo, waterMaskUrl)
            // A sample size of 1 asks for the water mask without downsampling; its bitmap is what
            // getMaskAABB scans.
            waterMaskLoadTaskBuilder.startSampleSize = 1

            val waterMaskLoadTask = waterMaskLoadTaskBuilder.create()
            add(waterMaskLoadTask, isOptional = true, joinName = "successive")
            waterMaskTexture.loadTaskBuilder = waterMaskLoadTaskBuilder
            waterMaskTexture.name = "water mask, landscape.name=$manifestName"
            this.waterMaskTexture = waterMaskTexture
        }
    }

    /**
     * Four scans find the first non-zero byte from the top, bottom, left and right, and each index
     * is divided by size minus one to give 0..1 coordinates. For an 11 by 11 mask with non-zero
     * bytes only in rows 2 to 5 and columns 3 to 8, the result is Rectangle(0.3, 0.2, 0.5, 0.3).
     * If no byte is non-zero, the defaults give the full rectangle (0, 0, 1, 1).
     */
    fun getMaskAABB(mask: BitmapData): Rectangle {
        val maskArray = (mask as BitmapDataImpl).buffer ?: throw IllegalStateException("Required value was null.")
        // The buffer is read as a byte array indexed row * width + col, so one byte per pixel in
        // row-major order is expected.
        val bytes = maskArray.array() as ByteArray
        var x0 = 0f
        var y0 = 0f
        var x1 = 1f
        var y1 = 1f
        var foundPixel = false
        for (row in 0 until mask.height) {
            // Once a row holds a non-zero byte, the outer loop stops, so y0 is the first such row.
            if (foundPixel) break
            if (mask.width > 0) {
                for (col in 0 until mask.width) {
                    foundPixel = (bytes[row * mask.width + col] != 0.toByte())
                    if (foundPixel) {
                        y0 = row.toFloat() / (mask.height - 1) / 1
                        break
                    }
                }
            }
        }
        foundPixel = false
        // Scanning rows from the bottom makes y1 the last row with a non-zero byte.
        for (row in mask.height-1 downTo 0) {
            if (foundPixel) break
            if (mask.width > 0) {
                for (col in 0 until mask.width) {
                    foundPixel = (bytes[row * mask.width + col] != 0.toByte())
                    if (foundPixel) {
                        y1 = row.toFloat() / (mask.height - 1) / 1
                        break
                    }
                }
            }
        }
        foundPixel = false
        // Columns are scanned top to bottom within each column, so x0 is the leftmost column
        // holding any non-zero byte.
        for (col in 0 until mask.width) {
            if (foundPixel) break
            if (mask.height > 0) {
                for (row in 0 until mask.height ) {
                    foundPixel = (bytes[row * mask.width + col] != 0.toByte())
                    if (foundPixel) {
                        x0 = col.toFloat() / (mask.width - 1)
                        break
                    }
                }
            }
        }
        foundPixel = false
        for (col in mask.width-1 downTo 0) {
            if (foundPixel) break
            if (mask.height > 0) {
                for (row in 0 until mask.height) {
                    foundPixel = (bytes[row * mask.width + col] != 0.toByte())
                    if (foundPixel) {
                        x1 = col.toFloat() / (mask.width - 1)
                        break
                    }
                }
            }
        }
        // Width and height come from the inclusive end coordinates, so a mask with a single
        // non-zero pixel gives a zero-size rectangle.
        return Rectangle(x0, y0, x1 - x0, y1 - y0)
    }

}
