package yo.app.scene

import rs.lib.mp.display.Sprite
import rs.lib.mp.display.text.TextField
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.ui.core.UiBox
import yo.lib.mp.model.weather.WeatherFormatter

/**
 * A part of the HUD: a view in the screen's [Hud]. Its view shows in the screen's normal visual
 * state (0) and hides in the others.
 */
open class HudController(val screen: LandscapeScreen) {
    private val view = UiBox()

    init {
        screen.hud.addChild(view)
    }

    fun getView(): UiBox = view

    open fun updateVisualState() {
        view.setVisible(screen.visualState == VISUAL_STATE_NORMAL)
    }

    open fun detach() {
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
        val known = !weather.temperature.getValue().isNaN() && !weather.isExpired()
        temperatureText.setText(if (known) WeatherFormatter.formatTemperature(weather, true, false) else "")
    }

    override fun detach() {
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

class AlarmPromptController(screen: LandscapeScreen) : HudController(screen)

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
        alpha = 1f - phase.coerceIn(0f, 1f)
    }
}
