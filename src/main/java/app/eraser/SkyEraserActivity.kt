/*
 * Loads the photo with one of two tasks and hands it to the controller as photoData. From then on
 * the controller drives the steps through showTool and onEditingDone. Only one load runs at a
 * time, and loadTask keeps it so that onDestroy can cancel it. photoBytes, landscapeFile,
 * landscapeDocument, landscapeName and editedInfo are filled while opening and read when saving.
 * photoBytes must be set before the first save, and landscapeFile decides between saving over the
 * edited file and finding a new name. A failed save keeps the activity open on the step shown.
 */
package app.eraser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.Constants
import app.eraser.choice.BaseFragment
import app.eraser.choice.EditorPreviewFragment
import app.eraser.choice.EraserChoiceFragment
import app.eraser.choice.HorizonLevelFragment
import app.eraser.choice.LoadFileLandscapeTask
import app.landscape.naming.EditorTool
import app.landscape.naming.LandscapeNameFinder
import app.landscape.naming.EditorToolLookupKt
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import rs.lib.android.bitmap.BitmapUtil
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.RunnableTask
import rs.lib.mp.task.Task
import yo.app.R
import yo.host.model.options.PreferenceStore
import yo.host.ui.landscape.repository.FileLandscapeRepository
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.skyeraser.core.PhotoData
import yo.skyeraser.core.PhotoLandscapeHelper
import yo.skyeraser.core.stream.UriStreams
import yo.skyeraser.core.stream.ZipUriStreamProvider

/**
 * The photo landscape editor (sky eraser): opened with a photo's uri as its data (a new
 * landscape), or with one of the user's landscape files as the extra "landscapeId" and the step
 * to open as the extra "tool" (an [EditorTool] key), it loads the photo and leads through the
 * steps of its [controller], starting with the choice of how to cut the sky. When the last step is
 * done it saves the landscape file (a new one gets the first free name "p<N>" among the user's
 * landscapes) and ends with RESULT_OK, the landscape's id in the extra "landscapeId" and its name
 * in "title".
 */
class SkyEraserActivity : AppCompatActivity(), SkyEraserController.Host {
    /**
     * A val created with the activity, so every step reaches the same controller through
     * BaseFragment.getController.
     */
    val controller = SkyEraserController(this)

    /**
     * Set first thing in onCreate, and reading it before then throws.
     */
    lateinit var launchParams: SkyEraserLaunchParams
        private set

    private var loadTask: Task? = null

    /** The photo as it came, saved into the landscape file. */
    private var photoBytes: (() -> ByteArray)? = null

    /** The landscape file being edited again, null for a new landscape. */
    private var landscapeFile: File? = null

    /** The storage folder's document being edited again (a content uri), written through the resolver. */
    private var landscapeDocument: Uri? = null

    /** The name of the landscape being edited again. */
    private var landscapeName: String? = null

    /** The user's landscape as the rest of the app knows it, updated when saved. */
    private var editedInfo: LandscapeInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sky_eraser_activity)
        launchParams = SkyEraserLaunchParams.fromIntent(intent)
        // After Back pops a step, the step below is told again that it shows, so it can set its
        // title and state again.
        supportFragmentManager.addOnBackStackChangedListener { currentStep()?.onShown() }
        val uri = intent.data
        val landscapeId = intent.getStringExtra("landscapeId")
        if (uri != null) {
            val task = PhotoOpenTask(applicationContext, uri)
            // The photo is read again from the uri only when saving, instead of being held as
            // bytes while editing.
            photoBytes = { readBytes(applicationContext, uri) }
            startLoad(task) { onPhotoLoaded(task) }
        } else if (landscapeId != null && (LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId))) {
            openLandscape(landscapeId)
        } else {
            // Any other id, or an intent with neither data nor id, ends the activity at once
            // without a result.
            Log2.error("SkyEraserActivity: no photo")
            finish()
        }
    }

    private fun startLoad(task: Task, onFinish: () -> Unit) {
        // The progress view stays until the finish handler hides it.
        setProgressVisible(true)
        loadTask = task
        task.onFinishSignal.add { onFinish() }
        task.start()
    }

    /**
     * One of the user's landscape files, or documents of the storage folder: its photo and mask,
     * edited from the step asked for.
     */
    private fun openLandscape(landscapeId: String) {
        val uri = Uri.parse(landscapeId)
        val document = if (LandscapeInfo.isContentUrl(landscapeId)) uri else null
        val file = File(document?.path ?: landscapeId.removePrefix("file://"))
        // A landscape already in the collection supplies its manifest. Otherwise the manifest is
        // read from the file's stream, and an unreadable or missing one ends the activity after a
        // toast.
        val known = LandscapeInfoCollection[landscapeId]
        val manifest = known?.manifest ?: try {
            UriStreams.openInputStream(this, uri)?.use { FileLandscapeRepository.readManifest(it) }
        } catch (e: IOException) {
            null
        }
        if (manifest == null) {
            Toast.makeText(this, Localization.translate("Landscape load error"), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // Edits go to this new info and not to the collection's, which changes only once the save
        // succeeds.
        val info = LandscapeInfo(landscapeId)
        info.manifest = manifest
        editedInfo = known
        landscapeFile = file
        landscapeDocument = document
        landscapeName = manifest.name
        // The photo is read from the zip's photo.jpg entry at save time, so the file must still
        // hold that entry then.
        photoBytes = { ZipUriStreamProvider(applicationContext, uri, "photo.jpg").open().use { it.readBytes() } }
        val task = LoadFileLandscapeTask(info.defaultView)
        startLoad(task) { onLandscapeLoaded(task, info) }
    }

    private fun onLandscapeLoaded(task: LoadFileLandscapeTask, info: LandscapeInfo) {
        loadTask = null
        setProgressVisible(false)
        // A load cancelled by onDestroy ends silently.
        if (task.isCancelled) return
        val bitmap = task.photoBitmap
        if (bitmap == null) {
            Toast.makeText(this, task.error?.message ?: Localization.translate("Error"), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // The loaded mask is put on the photo, so the steps start from it.
        val photo = PhotoData(bitmap, task.sampleSize, info)
        photo.mask = task.maskBitmap
        controller.photoData = photo
        // the steps that have a screen here; the others open on the sky choice
        val key = intent.getStringExtra("tool")
        val tool = if (key == null) EditorTool.ERASER_CHOICE else EditorToolLookupKt.find(key)
        // Only the steps with a screen are opened directly. A missing key, the choice itself or
        // any other tool opens on the sky choice.
        val step = if (tool == EditorTool.SKY_EDITOR || tool == EditorTool.HORIZON_LEVEL) tool else EditorTool.ERASER_CHOICE
        // The controller is told first, so its current tool matches the screen shown.
        controller.setCurrentTool(step)
        showTool(step)
    }

    override fun onDestroy() {
        // Cancelling makes the load's finish handler return on isCancelled. Dropping the
        // detection's listeners keeps it from changing the photo after the activity is gone.
        loadTask?.cancel()
        loadTask = null
        controller.cancelSkyMaskTask()
        super.onDestroy()
    }

    private fun onPhotoLoaded(task: PhotoOpenTask) {
        loadTask = null
        setProgressVisible(false)
        val bitmap = task.bitmap
        if (task.isCancelled) return
        if (bitmap == null) {
            Toast.makeText(this, task.error?.message ?: Localization.translate("Error"), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // A new landscape takes the photo's uri as its id and gets an empty manifest of picture
        // type.
        val info = LandscapeInfo(task.uri.toString())
        val manifest = LandscapeManifest()
        manifest.setType(LandscapeInfo.TYPE_PICTURE)
        info.manifest = manifest
        controller.photoData = PhotoData(bitmap, task.sampleSize, info)
        controller.setCurrentTool(EditorTool.ERASER_CHOICE)
        showTool(EditorTool.ERASER_CHOICE)
    }

    override fun showTool(tool: EditorTool) {
        // Only these three steps have screens, and any other tool throws.
        val fragment: BaseFragment = when (tool) {
            EditorTool.ERASER_CHOICE -> EraserChoiceFragment()
            EditorTool.SKY_EDITOR -> EditorPreviewFragment()
            EditorTool.HORIZON_LEVEL -> HorizonLevelFragment()
            else -> throw IllegalArgumentException("no step for $tool")
        }
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction().replace(R.id.eraser_fragment_container, fragment, tool.key)
        // the first step is left with Back, a later one goes back to the step before it
        if (manager.findFragmentById(R.id.eraser_fragment_container) != null) {
            transaction.addToBackStack(tool.key)
        }
        transaction.commit()
        // The transaction runs at once, so the fragment is attached before onShown, which sets the
        // title through its activity.
        manager.executePendingTransactions()
        fragment.onShown()
    }

    /**
     * An edited file is saved over in place. A new landscape first needs a free name from
     * LandscapeNameFinder, and progress shows while it runs.
     */
    override fun onEditingDone() {
        val photo = controller.photoData ?: return
        val file = landscapeFile
        if (file != null) {
            save(photo, file)
            return
        }
        setProgressVisible(true)
        val finder = LandscapeNameFinder()
        finder.onFinishSignal.add {
            val name = finder.result
            if (name == null) {
                onSaveFailed(finder.error)
                return@add
            }
            // The counter is stored only when a name was found.
            PreferenceStore.putLong("savedAuthorLandscapeCounter", finder.counter)
            val dir = PhotoLandscapeHelper(this).getDirPath(PhotoLandscapeHelper.STORAGE_MY)
            save(photo, File(dir, PhotoLandscapeHelper.toFileName(name)))
        }
        finder.start()
    }

    private fun save(photo: PhotoData, file: File) {
        setProgressVisible(true)
        // a new landscape is named after its file (p<N>), an edited one keeps its name
        photo.landscapeInfo.manifest = photo.landscapeInfo.manifest.copy().also {
            it.name = landscapeName ?: file.name.removeSuffix(LandscapeInfo.FILE_NAME_SUFFIX)
        }
        // The task is built only after the renamed manifest is in place, since the task takes the
        // manifest when it is constructed. The manifest is replaced by a renamed copy, so the
        // object the photo held before keeps its name. photoBytes was set by both ways of opening.
        val task = PhotoLandscapeSaveTask(photo, file, checkNotNull(photoBytes), landscapeDocument)
        task.onFinishSignal.add {
            setProgressVisible(false)
            if (!task.isSuccess) {
                onSaveFailed(task.error)
                return@add
            }
            // A storage document keeps its uri as its id, and a file gets a local id built from
            // its path.
            val id = landscapeDocument?.toString() ?: LandscapeInfo.buildLocalLandscapeId(file)
            // The app's own copy of an edited landscape is updated only now, after the file is
            // written, and is marked to be reloaded.
            editedInfo?.let {
                it.manifest = photo.landscapeInfo.manifest
                it.isReloadPending = true
                it.apply()
            }
            val result = Intent()
            result.putExtra("landscapeId", id)
            // The title comes from the file name, so an edited landscape reports its file's name,
            // not its manifest name.
            result.putExtra("title", file.name.removeSuffix(LandscapeInfo.FILE_NAME_SUFFIX))
            setResult(Activity.RESULT_OK, result)
            finish()
        }
        task.start()
    }

    /**
     * The activity stays open on the current step, so the user can try again.
     */
    private fun onSaveFailed(error: RsError?) {
        setProgressVisible(false)
        Log2.error("SkyEraserActivity: not saved, $error")
        Toast.makeText(this, error?.message ?: Localization.translate("Error"), Toast.LENGTH_LONG).show()
    }

    /** The step on screen. */
    fun currentStep(): BaseFragment? =
        supportFragmentManager.findFragmentById(R.id.eraser_fragment_container) as? BaseFragment

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The step gets Back first; otherwise the default pops the back stack or ends the
        // activity.
        if (currentStep()?.onBackPressed() == true) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    fun setProgressVisible(visible: Boolean) {
        findViewById<View>(R.id.eraser_progress).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun isProgressVisible(): Boolean = findViewById<View>(R.id.eraser_progress).visibility == View.VISIBLE

    companion object {
        /**
         * Reads the whole stream into memory, and a null stream from the resolver becomes an
         * IOException.
         */
        private fun readBytes(context: Context, uri: Uri): ByteArray =
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("can't open $uri")
    }

    /**
     * Decodes the photo, turned as its EXIF says, reduced by the largest power of two
     * ([sampleSize]) that keeps its longer side at least as long as the display's.
     */
    class PhotoOpenTask(private val context: Context, val uri: Uri) : RunnableTask<Any>() {
        /**
         * Written on the worker thread and read on the main thread. Because it is written after
         * sampleSize, a reader that sees the bitmap also sees the sample size.
         */
        @Volatile
        var bitmap: Bitmap? = null
            private set

        var sampleSize = 1
            private set

        override fun doRun() {
            try {
                val bytes = readBytes(context, uri)
                val bounds = BitmapFactory.Options()
                bounds.inJustDecodeBounds = true
                // Decodes only the size, so the sample can be chosen without allocating the full
                // picture.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                val side = Math.max(Constants.getDisplayWidth(), Constants.getDisplayHeight())
                var sample = 1
                // With a 2340 px display side, an 8000 px photo gives 2, since 8000 / 4 = 2000
                // falls short, while a 4000 px photo stays at 1. A failed size decode leaves
                // outWidth at -1, so the loop does not run.
                while (side > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= side) {
                    sample *= 2
                }
                val options = BitmapFactory.Options()
                options.inSampleSize = sample
                options.inMutable = true
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    ?: throw IOException("not a picture: $uri")
                // The EXIF rotation is read from the original bytes, since the decoded bitmap
                // carries none.
                val rotation = yo.lib.utils.ExifUtils.getRotation(ByteArrayInputStream(bytes))
                sampleSize = sample
                bitmap = BitmapUtil.rotateBitmap2(decoded, rotation)
            } catch (e: IOException) {
                errorFinishThreadSafe(RsError("error", Localization.translate("Error"), e.message))
            }
        }
    }
}
