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
import app.landscape.naming.EditorTool
import java.io.ByteArrayInputStream
import java.io.IOException
import rs.lib.android.bitmap.BitmapUtil
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.RunnableTask
import yo.app.R
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.skyeraser.core.PhotoData

/**
 * The photo landscape editor (sky eraser): opened with a photo's uri as its data, it loads the
 * photo and leads through the steps of its [controller], starting with the choice of how to cut
 * the sky. It ends with RESULT_OK when the last step is done, the edited landscape's id in the
 * extra "landscapeId".
 */
class SkyEraserActivity : AppCompatActivity(), SkyEraserController.Host {
    val controller = SkyEraserController(this)

    lateinit var launchParams: SkyEraserLaunchParams
        private set

    private var loadTask: PhotoOpenTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sky_eraser_activity)
        launchParams = SkyEraserLaunchParams.fromIntent(intent)
        supportFragmentManager.addOnBackStackChangedListener { currentStep()?.onShown() }
        val uri = intent.data
        if (uri == null) {
            Log2.error("SkyEraserActivity: no photo")
            finish()
            return
        }
        setProgressVisible(true)
        val task = PhotoOpenTask(applicationContext, uri)
        loadTask = task
        task.onFinishSignal.add { onPhotoLoaded(task) }
        task.start()
    }

    override fun onDestroy() {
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
        val info = LandscapeInfo(task.uri.toString())
        val manifest = LandscapeManifest()
        manifest.setType(LandscapeInfo.TYPE_PICTURE)
        info.manifest = manifest
        controller.photoData = PhotoData(bitmap, task.sampleSize, info)
        controller.setCurrentTool(EditorTool.ERASER_CHOICE)
        showTool(EditorTool.ERASER_CHOICE)
    }

    override fun showTool(tool: EditorTool) {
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
        manager.executePendingTransactions()
        fragment.onShown()
    }

    override fun onEditingDone() {
        val photo = controller.photoData ?: return
        val result = Intent()
        result.putExtra("landscapeId", photo.landscapeInfo.id)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /** The step on screen. */
    fun currentStep(): BaseFragment? =
        supportFragmentManager.findFragmentById(R.id.eraser_fragment_container) as? BaseFragment

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (currentStep()?.onBackPressed() == true) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    fun setProgressVisible(visible: Boolean) {
        findViewById<View>(R.id.eraser_progress).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun isProgressVisible(): Boolean = findViewById<View>(R.id.eraser_progress).visibility == View.VISIBLE

    /**
     * Decodes the photo, turned as its EXIF says, reduced by the largest power of two
     * ([sampleSize]) that keeps its longer side at least as long as the display's.
     */
    class PhotoOpenTask(private val context: Context, val uri: Uri) : RunnableTask<Any>() {
        @Volatile
        var bitmap: Bitmap? = null
            private set

        var sampleSize = 1
            private set

        override fun doRun() {
            try {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IOException("can't open $uri")
                val bounds = BitmapFactory.Options()
                bounds.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                val side = Math.max(Constants.getDisplayWidth(), Constants.getDisplayHeight())
                var sample = 1
                while (side > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= side) {
                    sample *= 2
                }
                val options = BitmapFactory.Options()
                options.inSampleSize = sample
                options.inMutable = true
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    ?: throw IOException("not a picture: $uri")
                val rotation = yo.lib.utils.ExifUtils.getRotation(ByteArrayInputStream(bytes))
                sampleSize = sample
                bitmap = BitmapUtil.rotateBitmap2(decoded, rotation)
            } catch (e: IOException) {
                errorFinishThreadSafe(RsError("error", Localization.translate("Error"), e.message))
            }
        }
    }
}
