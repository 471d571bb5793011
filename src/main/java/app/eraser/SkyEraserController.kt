/*
 * Keeps the current step in tool, the running sky-mask task with its last error and result, and a
 * backup of the photo taken when the choice step shows. Steps move through onToolDone,
 * onSkyMaskReady and onSkySkipped, which update tool before asking the host to show the next
 * screen. A finished detection writes its mask and a changed manifest straight into photoData, and
 * restoreBackup puts back what the backup held.
 */
package app.eraser

import app.landscape.naming.EditorTool
import app.mask.MaskResult
import app.sky.SkyMaskTask
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import yo.skyeraser.core.PhotoData

/**
 * The sky eraser's steps for its [photoData]: which tool shows, the sky-mask
 * detection it runs, and where each step leads. Sky (automatic or cut by hand) goes to the
 * preview of the photo with its mask, then to the horizon level; a skipped sky goes straight to
 * the horizon level; the horizon level ends the editing. [getCurrentTool] is the step on screen.
 */
class SkyEraserController(private val host: Host) {

    /** Shows the steps and ends the editing. */
    interface Host {
        fun showTool(tool: EditorTool)
        fun onEditingDone()
    }

    var photoData: PhotoData? = null

    /**
     * The choice step is the start until the host sets another.
     */
    private var tool: EditorTool = EditorTool.ERASER_CHOICE

    fun getCurrentTool(): EditorTool = tool

    fun setCurrentTool(tool: EditorTool) {
        this.tool = tool
    }

    private var skyMaskTask: SkyMaskTask? = null
    private var skyMaskError: RsError? = null
    private var maskResult: MaskResult? = null

    private fun requirePhoto(): PhotoData = checkNotNull(photoData) { "no photo" }

    /** Remembers the photo as it is when the choice shows, so Back can put it back. */
    fun onEraserChoiceShown() {
        tool = EditorTool.ERASER_CHOICE
        val photo = photoData ?: return
        if (photo.backup == null) {
            // The backup is taken only once. Returning to the choice keeps the first snapshot
            // until restoreBackup clears it.
            photo.backup = photo.copy()
        }
    }

    fun restoreBackup() {
        val photo = requirePhoto()
        // Nothing happens when no backup was taken, and a missing photo throws.
        val backup = photo.backup ?: return
        photo.landscapeInfo.manifest = backup.landscapeInfo.manifest
        photo.mask = backup.mask
        // Cleared so that the next showing of the choice takes a fresh snapshot.
        photo.backup = null
    }

    fun isSkyMaskTaskRunning(): Boolean = skyMaskTask?.isRunning ?: false

    fun getSkyMaskError(): RsError? = skyMaskError

    /** The last detection result, kept for a mask download to retry. */
    fun getMaskResult(): MaskResult? = maskResult

    fun setMaskResult(result: MaskResult?) {
        maskResult = result
    }

    fun startSkyMaskTask(): SkyMaskTask = startTask(SkyMaskTask(requirePhoto().bitmap))

    fun startMaskDownload(result: MaskResult): SkyMaskTask = startTask(SkyMaskTask(requirePhoto().bitmap, result))

    private fun startTask(task: SkyMaskTask): SkyMaskTask {
        // Starting a new detection cancels the old one, so at most one runs.
        cancelSkyMaskTask()
        skyMaskTask = task
        task.onFinishSignal.add { onSkyMaskTaskFinish(task) }
        task.start()
        return task
    }

    private fun onSkyMaskTaskFinish(task: SkyMaskTask) {
        // A stale task's finish must not clear the field that now holds a newer task.
        if (skyMaskTask === task) {
            skyMaskTask = null
        }
        // Overwritten on every finish, so an earlier error does not outlive a later run.
        skyMaskError = task.error
        // A task with no holder leaves the previous result in place.
        task.getMaskHolder()?.let { maskResult = it.getResult() }
        val mask = task.getMask() ?: return
        val photo = photoData ?: return
        photo.mask = mask
        val info = photo.landscapeInfo
        // A changed copy replaces the manifest rather than editing it in place, so anything still
        // holding the old manifest object keeps its values.
        val manifest = info.manifest.copy()
        manifest.defaultView.wasSkyAutoMasked = true
        manifest.defaultView.wantSky = true
        manifest.defaultView.resetMaskBlur()
        info.manifest = manifest
        Log2.log("SkyEraserController", "sky mask ready, ${mask.width}x${mask.height}")
    }

    /** Stops a running detection; its listeners are dropped, so a cancel reports no failure. */
    fun cancelSkyMaskTask() {
        val task = skyMaskTask ?: return
        skyMaskTask = null
        // The listeners go before the cancel, so the cancel's finish does not run
        // onSkyMaskTaskFinish.
        task.onFinishSignal.removeAll()
        task.cancel()
    }

    fun onSkyMaskReady() {
        showTool(EditorTool.SKY_EDITOR)
    }

    fun onSkySkipped() {
        showTool(EditorTool.HORIZON_LEVEL)
    }

    fun onToolDone(tool: EditorTool) {
        when (tool) {
            // Finishing the choice step leads to the preview, as onSkyMaskReady does.
            EditorTool.ERASER_CHOICE -> showTool(EditorTool.SKY_EDITOR)
            EditorTool.SKY_EDITOR -> showTool(EditorTool.HORIZON_LEVEL)
            EditorTool.HORIZON_LEVEL -> host.onEditingDone()
            else -> Log2.warn("SkyEraserController: no step after $tool")
        }
    }

    private fun showTool(tool: EditorTool) {
        this.tool = tool
        host.showTool(tool)
    }
}
