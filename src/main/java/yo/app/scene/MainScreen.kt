/*
 * Builds the main screen's layers in order: the HUD box, then every HUD controller, then the wait
 * screen on top. Layout sizes the overlay to the whole screen at once and the HUD only once
 * preloading is done. The rest of the layout is left to LandscapeScreen.
 */
package yo.app.scene

import yo.app.AppContext
import yo.app.landscape.InspectorFolderController
import yo.lib.gl.ui.screen.wait.WaitScreen

/**
 * The main landscape screen: the landscape, the HUD over it with its controllers, and the wait
 * screen on top while the app launches.
 */
class MainScreen(app: AppContext) : LandscapeScreen(app) {
    private val waitScreen = WaitScreen()

    fun getWaitScreen(): WaitScreen = waitScreen

    override fun initControllers() {
        // The Hud must be in place first, because each HudController constructor adds its view to
        // screen.hud.
        hud = Hud()
        addChild(hud)
        forecastPanelController = ForecastPanelController(this)
        timeBarController = TimeBarController(this)
        inspectorFolderController = InspectorFolderController(this)
        liveButtonController = LiveButtonController(this)
        timeIndicatorController = TimeIndicatorController(this)
        precipitationChanceController = PrecipitationChanceController(this)
        infoFlowController = InfoFlowController(this)
        reportWeatherButton = ReportWeatherButton(this)
        restoreLandscapeViewButtonController = RestoreLandscapeViewButtonController(this)
        refreshSwitchController = RefreshSwitchController(this)
        alarmPromptController = AlarmPromptController(this)
        // Added after the HUD, as the last child of the screen.
        addChild(waitScreen)
    }

    /** The dimmer, when shown, covers the whole screen. */
    override fun doLayout() {
        overlay.setSize(width, height)
        // Before preloading ends, the HUD keeps its earlier size.
        if (isPreloaded) hud.setSize(width, height)
        super.doLayout()
    }
}
