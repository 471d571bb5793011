/*
 * Builds the HUD's parts. Each HudController, when constructed, adds its own box to screen.hud,
 * shows it only in visual state 0, and removes it on detach. InfoFlowController redraws the
 * temperature on each landscape context change. AlarmPromptController redraws on each opening or
 * closing of the alarm prompt, and its buttons hand the chosen result to AlarmScene.answer.
 * TimeBarController holds a TimeBar whose TimeCursor fades with a clamped phase.
 */
package yo.app.scene

import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.Sprite
import rs.lib.mp.display.text.TextField
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.Localization
import rs.lib.mp.ui.control.ButtonControl
import rs.lib.mp.ui.core.UiBox
import rs.lib.ui.gesture.TapListener
import yo.app.scene.alarm.AlarmScene
import yo.lib.mp.model.weather.WeatherFormatter

/**
 * A part of the HUD: a view in the screen's [Hud]. Its view shows in the screen's normal visual
 * state (0) and hides in the others.
 */
open class HudController(val screen: LandscapeScreen) {
    /**
     * Created with the controller and added to screen.hud at once, so screen.hud must exist before
     * any controller is constructed.
     */
    private val view = UiBox()

    init {
        screen.hud.addChild(view)
    }

    fun getView(): UiBox = view

    open fun updateVisualState() {
        // Only state 0 shows the view. Any other value hides it.
        view.setVisible(screen.visualState == VISUAL_STATE_NORMAL)
    }

    open fun detach() {
        // A view without a parent is left alone, so a second detach does nothing.
        view.parent?.removeChild(view)
    }

    companion object {
        const val VISUAL_STATE_NORMAL = 0
    }
}

class ForecastPanelController(screen: LandscapeScreen) : HudController(screen)

/** The HUD's current weather: the temperature of the weather the landscape shows. */
class InfoFlowController(screen: LandscapeScreen) : HudController(screen) {
    val temperatureText: TextField = screen.app.getEngine().getView().uiManager.getTextFactory().createTextField()
    private val onContextChange = EventListener<DeltaEvent> { update() }

    init {
        getView().addChild(temperatureText)
        screen.landscapeContext.onChange.addListener(onContextChange)
        update()
    }

    /** No text while the weather has no reading or has expired. */
    private fun update() {
        val weather = screen.landscapeContext.weather
        // Example: a NaN temperature, or a reading marked expired, counts as unknown and clears
        // the text instead of showing a stale or empty number.
        val known = !weather.temperature.getValue().isNaN() && !weather.isExpired()
        temperatureText.setText(if (known) WeatherFormatter.formatTemperature(weather, true, false) else "")
    }

    override fun detach() {
        // The listener is removed before the view goes, so no update runs on a detached
        // controller.
        screen.landscapeContext.onChange.removeListener(onContextChange)
        super.detach()
    }
}

class LiveButtonController(screen: LandscapeScreen) : HudController(screen)

class TimeIndicatorController(screen: LandscapeScreen) : HudController(screen)

class PrecipitationChanceController(screen: LandscapeScreen) : HudController(screen)

class ReportWeatherButton(screen: LandscapeScreen) : HudController(screen)

class RestoreLandscapeViewButtonController(screen: LandscapeScreen) : HudController(screen)

class RefreshSwitchController(screen: LandscapeScreen) : HudController(screen)

class StatusBarController(screen: LandscapeScreen) : HudController(screen)

class HeaderController(screen: LandscapeScreen) : HudController(screen)

class NotificationController(screen: LandscapeScreen) : HudController(screen)

/**
 * The ringing alarm over the HUD while the scene's prompt is active: its label and time, with the
 * Snooze and Dismiss buttons that answer the scene.
 */
class AlarmPromptController(screen: LandscapeScreen) : HudController(screen) {
    /**
     * SceneHolder keeps a single AlarmScene, so this is the same scene the rest of the landscape
     * shows and answers.
     */
    private val scene = screen.landscapeContext.sceneHolder.getScene()
    private val textFactory = screen.app.getEngine().getView().uiManager.getTextFactory()
    val text: TextField = textFactory.createTextField()
    /**
     * These initializers call createButton, which reads scene and textFactory. Those two must stay
     * declared above, since Kotlin runs property initializers in order.
     */
    val snoozeButton = createButton("Snooze", AlarmScene.RESULT_SNOOZE)
    val dismissButton = createButton("Dismiss", AlarmScene.RESULT_DISMISS)
    private val onPrompt = EventListener<Event> { update() }

    init {
        getView().addChild(text)
        scene.promptEvent.addListener(onPrompt)
        update()
    }

    private fun createButton(label: String, result: Int): ButtonControl {
        val button = ButtonControl()
        val title = textFactory.createTextField()
        title.setText(Localization.get(label))
        // The title sits 20 px in from the left and 15 px down. The size below adds the same
        // margin on the far side.
        title.setX(20f)
        title.setY(15f)
        button.addChild(title)
        // Example: a 60×20 title gives a 100×50 button.
        button.setSize(title.width + 40f, title.height + 30f)
        button.setInteractive(true)
        // A tap passes this button's result code to the scene. AlarmScene.answer ignores it unless
        // the prompt is active.
        TapListener().attach(button) { scene.answer(result) }
        getView().addChild(button)
        return button
    }

    /** In the middle of the screen: the label and time, the buttons below. */
    private fun update() {
        val alarm = scene.alarm
        // No alarm gives empty text. An alarm without a label uses the localized word "Alarm"
        // before its time.
        text.setText(if (alarm == null) "" else (alarm.label ?: Localization.get("Alarm")) + " " + alarm.formatTime())
        // Centered horizontally, a third of the way down the screen.
        text.setX((screen.width - text.width) / 2f)
        text.setY(screen.height / 3f)
        // laid out now, at the theme's minimum size, so the whole button takes the touch
        for (button in listOf(snoozeButton, dismissButton)) {
            button.validate()
            button.hitRect = Rectangle(0f, 0f, button.width, button.height)
        }
        // Example: screen width 800 and snooze width 100 put snooze at x 290, ending at 390, and
        // dismiss at 410, leaving a 20 px gap centered on the screen.
        snoozeButton.setX(screen.width / 2f - snoozeButton.width - 10f)
        snoozeButton.setY(text.y + text.height + 20f)
        dismissButton.setX(screen.width / 2f + 10f)
        dismissButton.setY(snoozeButton.y)
        // Set by every prompt event. A later updateVisualState call sets visibility by visual
        // state instead.
        getView().setVisible(scene.isPromptActive())
    }
}

/** The time bar at the HUD's bottom, with its cursor. */
class TimeBarController(screen: LandscapeScreen) : HudController(screen) {
    private val timeBar = TimeBar()

    init {
        getView().addChild(timeBar)
    }

    fun getTimeBar(): TimeBar = timeBar
}

class TimeBar : UiBox() {
    @JvmField
    val cursor = TimeCursor()

    init {
        addChild(cursor)
    }
}

/** The time bar's cursor; it fades out as the alpha phase goes from 0 to 1. */
class TimeCursor : Sprite() {
    fun setAlphaPhase(phase: Float) {
        // The phase is clamped first. Example: 0.25 gives alpha 0.75, 2 gives 0, and -1 gives 1.
        alpha = 1f - phase.coerceIn(0f, 1f)
    }
}
