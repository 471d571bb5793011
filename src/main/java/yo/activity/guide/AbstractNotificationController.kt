package yo.activity.guide

/**
 * A guide step that shows something over the main screen: [start] shows the content, and the
 * step ends with [finish], which tells [onFinish].
 */
abstract class AbstractNotificationController(val host: ControllerHost) {
    private var finished = false

    var onFinish: (() -> Unit)? = null

    fun start() {
        showContent()
    }

    protected open fun showContent() {
    }

    fun isFinished(): Boolean = finished

    fun finish() {
        if (finished) return
        finished = true
        onFinish?.invoke()
    }
}
