/*
 * Base of a guide step: start runs the step's dialog hook, and finish marks the step done and
 * calls its listener.
 */
package yo.activity.guide

/**
 * A guide step over the main screen: [start] shows its dialog, and the step ends with [finish],
 * which tells [onFinish].
 */
abstract class AbstractController(val host: ControllerHost) {
    private var finished = false

    var onFinish: (() -> Unit)? = null

    fun start() {
        showDialog()
    }

    protected open fun showDialog() {
    }

    fun isFinished(): Boolean = finished

    fun finish() {
        // A second finish returns here, so onFinish runs at most once per step.
        if (finished) return
        finished = true
        onFinish?.invoke()
    }
}
