/*
 * Loads a cover bitmap for a landscape item and publishes it through coverBitmap, with isLoading
 * raised while the work runs. Remote items are downloaded to a file first and then decoded by
 * Picasso. Native items are fetched from a store URL, resized to the screen's longer side. Other
 * items are read as the "photo.jpg" entry of a zip, reached by a content URI or a file path. That
 * path reads the bounds, picks a sample size, decodes, then applies the EXIF rotation and the
 * default view's rotation. Work runs in a main-dispatcher scope that hops to IO, and dispose
 * cancels both the scope and any pending download.
 */
package yo.host.ui.landscape.cover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import com.squareup.picasso.Picasso

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import kotlin.math.floor
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import yo.lib.gl.stage.landscape.LandscapeIdUtil
import rs.lib.android.bitmap.SampleSizeUtil
import rs.lib.mp.io.StreamUtil
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2
import rs.lib.android.coroutines.CoroutineContexts
import app.util.DisplayUtil
import rs.lib.mp.event.ObservableValue as Observable
import rs.lib.mp.event.Signal
import rs.lib.mp.net.DownloadTask as FileDownloadTask
import rs.lib.android.bitmap.BitmapUtil
import rs.lib.mp.Diagnostics
import rs.lib.mp.event.EventListeners
import yo.host.image.fetchBitmap
import yo.host.ui.landscape.view.LandscapeItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.utils.ExifUtils
import yo.lib.utils.IoUtils
import yo.skyeraser.core.stream.StreamProvider
import yo.skyeraser.core.stream.UriStreams
import yo.skyeraser.core.stream.ZipUriStreamProvider

class LandscapeCoverImageLoader {
	/**
	 * Because the scope runs on the main dispatcher, the code after each withContext sets
	 * isLoading and fires coverBitmap on the main thread.
	 */
	private val scope = CoroutineScope(CoroutineContexts.base + Dispatchers.Main)
	private val context: Context = ContextHolder.getContext()
	@JvmField
	val isLoading = Observable(false)
	@JvmField
	val coverBitmap = Signal<Bitmap?>()
	/**
	 * Holds the one download in flight; downloadPhoto requires it to be null and its finish
	 * listener clears it.
	 */
	private var currentTask: FileDownloadTask? = null

	fun dispose() {
		coverBitmap.dispose()
		currentTask?.let {
			// The listeners are cleared before cancel so the finish listener cannot touch the
			// disposed signal or isLoading.
			it.onFinishSignal.clear()
			it.cancel()
			currentTask = null
		}
		scope.cancel()
		isLoading.dispose()
	}

	fun loadPhoto(item: LandscapeItem) {
		val id = item.id
		Log2.log("LandscapeCoverImageLoader", "loadPhoto: $id")
		isLoading.set(true)
		if (LandscapeInfo.isRemote(item.id)) {
			// For this branch isLoading is cleared inside the download's finish listener, before
			// the downloaded file is decoded.
			downloadPhoto(item)
			return
		}
		if (LandscapeInfo.isNative(item.id)) {
			val metrics = context.resources.displayMetrics
			scope.launch {
				val coverUrl = buildCoverUrl(item)
				val bitmap = withContext(Dispatchers.IO) {
					var creator = Picasso.get().load(Uri.parse(coverUrl))
					// A zero in Picasso's resize keeps the aspect ratio, e.g. a 1080x2340 portrait
					// screen requests resize(0, 2340).
					creator = if (metrics.heightPixels > metrics.widthPixels) {
						// portrait
						creator.resize(0, metrics.heightPixels)
					} else {
						// landscape
						creator.resize(metrics.widthPixels, 0)
					}
					creator.fetchBitmap()
				}
				isLoading.set(false)
				coverBitmap.fire(bitmap)
			}
			return
		}
		if (item.info == null) return
		scope.launch {
			val bitmap = withContext(Dispatchers.IO) {
				try {
					// An IOException, including one converted from OutOfMemoryError in the
					// decoders, becomes a null bitmap so listeners still receive a result.
					loadRotatedBitmap(item)
				} catch (e: IOException) {
					Log2.log("LandscapeCoverImageLoader", "loadPhoto: ${e.message}")
					null
				}
			}
			isLoading.set(false)
			coverBitmap.fire(bitmap)
		}
	}

	private fun downloadPhoto(item: LandscapeItem) {
		// Throws IllegalStateException if a second remote load starts before the first download
		// finishes.
		check(currentTask == null)
		val task = PhotoLandscapeView.createFileDownloadTask(item.id, "photo.jpg")
		task.onFinishSignal.add(EventListeners.create {
			isLoading.set(false)
			currentTask = null
			if (task.isSuccess) {
				loadPhotoIntoCard(Uri.fromFile(task.getFilePath()).toString())
			} else {
				coverBitmap.fire(null)
			}
		})
		task.start()
		currentTask = task
	}

	private fun loadRotatedBitmap(item: LandscapeItem): Bitmap? {
		var bitmap = loadBitmapFromPath(item.id)
		if (bitmap == null) return null
		// The manifest's default view rotation is applied on top of the EXIF rotation already done
		// by the decoders, and the unrotated bitmap is recycled.
		val view = item.info?.manifest?.getDefaultView()
		val rotation = view?.getRotation() ?: 0
		if (rotation != 0) {
			val matrix = Matrix()
			matrix.setRotate(rotation.toFloat())
			val bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
			bitmap.recycle()
			bitmap = bitmap2
		}
		return bitmap
	}

	private fun loadPhotoIntoCard(url: String) {
		scope.launch {
			val bitmap = withContext(Dispatchers.IO) {
				Picasso.get().load(url).fetchBitmap()
			}
			coverBitmap.fire(bitmap)
		}
	}

	/**
	 * Throws IOException on decoding errors.
	 */
	private fun loadBitmapFromPath(path: String): Bitmap? {
		if (path.startsWith("content://")) {
			var inputStream = UriStreams.openInputStream(context, Uri.parse(path)) ?: run {
				Diagnostics.setTag("landscape_uri", path)
				Diagnostics.report(IllegalStateException("Can't open file for uri"))
				return null
			}
			val zis = ZipInputStream(inputStream)
			// The provider opens the "photo.jpg" entry of the zip behind the content URI.
			val streamProvider = ZipUriStreamProvider(context, Uri.parse(path), "photo.jpg")
			val bitmap = decodeStreamProvider(streamProvider)
			zis.close()
			return bitmap
		}
		// Stripping the scheme turns a file URI into a plain filesystem path for ZipFile.
		var zipPath = path.replace("file://", "")
		if (!File(zipPath).exists()) {
			Diagnostics.setTag("landscape_path", zipPath)
			Diagnostics.report(IllegalStateException("File does NOT exist"))
			return null
		}
		val zipFile = ZipFile(zipPath)
		// A zip without a "photo.jpg" entry yields null.
		val entry = zipFile.getEntry("photo.jpg") ?: return null
		val bitmap = decodeZipEntry(zipFile, entry)
		zipFile.close()
		return bitmap
	}

	fun decodeStreamProvider(streamProvider: StreamProvider): Bitmap? {
		// The whole entry is read into memory so the bounds pass, the real decode and the EXIF
		// read all reuse the same bytes.
		val bytes = StreamUtil.readBytes(streamProvider.open(), true)
		val bmOptions = BitmapFactory.Options()
		bmOptions.inJustDecodeBounds = true
		BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bmOptions)
		val displaySize = DisplayUtil.getScreenSizePx(ContextHolder.getContext())
		val screenWidth = displaySize[0]
		val screenHeight = displaySize[1]
		val photoWidth = bmOptions.outWidth
		val photoHeight = bmOptions.outHeight

		// decode the bitmap with inSampleSize set
		val options = BitmapFactory.Options()
		// The longer photo side is divided by the shorter screen side, e.g. 4000x3000 on 1080x2340
		// gives 4000/1080 = 3.70, floored to 3; floor already yields a whole number, so roundToInt
		// only converts it.
		var scale: Int = floor(photoHeight.coerceAtLeast(photoWidth).toDouble() / screenWidth.coerceAtMost(screenHeight)).roundToInt()
		scale = SampleSizeUtil.fromScale(scale)
		options.inSampleSize = scale
		val bitmap: Bitmap?
		try {
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
		} catch (e: OutOfMemoryError) {
			// Converting OutOfMemoryError to IOException lets loadPhoto's catch turn it into a
			// null result.
			throw IOException("Unable decode image")
		}
		if (bitmap == null) {
			return null
		}
		val rotation = ExifUtils.getRotation(ByteArrayInputStream(bytes))
		return BitmapUtil.rotateBitmap2(bitmap, rotation)
	}

	/**
	 * Streams the entry rather than buffering it, so the bounds pass, decode and EXIF read each
	 * need the stream rewound or reopened.
	 */
	fun decodeZipEntry(zipFile: ZipFile, zipEntry: ZipEntry): Bitmap? {
		var inputStream = zipFile.getInputStream(zipEntry)
		val bmOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
		if (!inputStream.markSupported()) {
			inputStream = BufferedInputStream(inputStream)
		}
		// Marks 1 MiB (1,048,576 bytes); if the bounds pass reads past that, reset fails and the
		// entry is reopened instead.
		inputStream.mark(1 shl 20)
		BitmapFactory.decodeStream(inputStream, null, bmOptions)
		val displaySize = DisplayUtil.getScreenSizePx(ContextHolder.getContext())
		val screenWidth = displaySize[0]
		val screenHeight = displaySize[1]
		val photoWidth = bmOptions.outWidth
		val photoHeight = bmOptions.outHeight

		// decode the bitmap with inSampleSize set
		val options = BitmapFactory.Options()
		var scale: Int = floor(photoHeight.coerceAtLeast(photoWidth).toDouble() / screenWidth.coerceAtMost(screenHeight)).roundToInt()
		scale = SampleSizeUtil.fromScale(scale)
		options.inSampleSize = scale
		inputStream = rewindOrReopenStream(inputStream, zipFile, zipEntry)
		val bitmap: Bitmap?
		try {
			bitmap = BitmapFactory.decodeStream(inputStream, null, options)
		} catch (e: OutOfMemoryError) {
			throw IOException("Unable decode image")
		}
		if (bitmap == null) {
			return null
		}
		// EXIF data sits at the start of the file, so the stream is rewound again before reading
		// the rotation.
		inputStream = rewindOrReopenStream(inputStream, zipFile, zipEntry)
		val rotation = ExifUtils.getRotation(inputStream)
		IoUtils.closeSilently(inputStream)
		return BitmapUtil.rotateBitmap2(bitmap, rotation)
	}

	/**
	 * Callers must use the returned stream, since on a failed reset the old stream is closed and a
	 * fresh one is opened from the zip.
	 */
	private fun rewindOrReopenStream(inputStream: InputStream, zipFile: ZipFile, zipEntry: ZipEntry): InputStream {
		try {
			inputStream.reset()
		} catch (e: IOException) {
			IoUtils.closeSilently(inputStream)
			return zipFile.getInputStream(zipEntry)
		}
		return inputStream
	}

	companion object {
		fun buildCoverUrl(item: LandscapeItem): String {
			// The item id is mapped to its store id to form the cover image path.
			val url = "http://appdata.example/landscape/cover/${LandscapeIdUtil.toStoreId(item.id)}.jpg"
			return url
		}

	}
}
