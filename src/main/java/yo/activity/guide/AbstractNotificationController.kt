/*
 * Sends the base dialog hook on to showContent, so a notification step overrides only showContent
 * and start still shows it.
 */
package yo.activity.guide

/**
 * A guide step whose dialog is a notification: its content is shown as the step's dialog.
 */
abstract class AbstractNotificationController(host: ControllerHost) : AbstractController(host) {

    override fun showDialog() {
        showContent()
    }

    protected open fun showContent() {
    }
}
