/*
 * Gives each step the editor activity it sits in and, through it, the controller, launch params,
 * photo and progress view. Steps use these only while attached: the non-null accessors throw
 * otherwise, while hideProgress does nothing and isProgressVisible reports false.
 */
package app.eraser.choice

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import app.eraser.SkyEraserActivity
import app.eraser.SkyEraserController
import app.eraser.SkyEraserLaunchParams
import yo.skyeraser.core.PhotoData

/**
 * Base of the sky eraser's steps: a screen of [SkyEraserActivity] that works on the editor's
 * photo through its [SkyEraserController].
 */
open class BaseFragment(tag: String) : rs.lib.android.fragment.BaseFragment(tag) {
    /**
     * Posts run on the main thread, even when made from a task's worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val editor: SkyEraserActivity
        get() = requireActivity() as SkyEraserActivity

    /**
     * Read from the current configuration on each access.
     */
    val isLandscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun getController(): SkyEraserController = editor.controller

    fun getLaunchParams(): SkyEraserLaunchParams = editor.launchParams

    /**
     * Throws when the editor has not loaded a photo yet.
     */
    fun getPhotoData(): PhotoData = checkNotNull(getController().photoData) { "no photo" }

    fun getMainHandler(): Handler = mainHandler

    fun showProgress() {
        editor.setProgressVisible(true)
    }

    fun hideProgress() {
        (activity as? SkyEraserActivity)?.setProgressVisible(false)
    }

    fun isProgressVisible(): Boolean = (activity as? SkyEraserActivity)?.isProgressVisible() ?: false

    /** The title of the editor while this step shows. */
    open fun getScreenTitle(): String = ""

    /** Called by the editor once the step is on screen. */
    open fun onShown() {
        // A step shown while detached sets no title.
        activity?.title = getScreenTitle()
    }

    /** The Back key while this step shows; true when the step handled it. */
    open fun onBackPressed(): Boolean = false

    /** Whether the live sky is wanted behind this step. */
    open fun wantsSkyLayer(): Boolean = true
}
