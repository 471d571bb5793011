/*
 * An abstract screen that shows a landscape with a HUD over it, and handles touch, folder-drag
 * transitions, a dimming overlay, message bubbles and floating heart effects. initialize() must
 * run before most members are used. It adds the landscape host, starts touch handling, creates the
 * helper objects and subscribes to landscape switch and transform signals. It then calls the
 * subclass's initControllers(), which must assign the lateinit controllers and hud that the
 * visualState setter and the transition callbacks touch. Switch and transform events both end in
 * updateHudConflict, and disposal undoes the subscriptions, using isPreloaded to tell what
 * initialize() created.
 */
package yo.app.scene

import app.Constants
import rs.lib.mp.display.ColorBox
import rs.lib.mp.event.Signal
import rs.lib.mp.display.DisplayUtils
import rs.lib.mp.animator.TweenUtil
import rs.lib.mp.Config
import rs.lib.mp.animator.FloatTween
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.screen.Screen
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.Point
import rs.lib.mp.display.Sprite
import yo.activity.FloatingSprites
import yo.activity.MainFragment
import yo.app.AppContext
import yo.app.fps.DebugPanelController
import yo.app.fps.UiSchemeController
import yo.app.landscape.InspectorFolderController
import yo.app.landscape.LandscapeStageController
import yo.app.landscape.MessageBubble
import yo.app.landscape.NanoMonitor
import yo.app.landscape.ParallaxPanelController
import yo.app.landscape.copyright.CopyrightBar
import yo.app.landscape.events.EventBox
import yo.app.landscape.game.GameView
import yo.host.model.features.HostFeatures
import yo.lib.gl.stage.LandscapeHost
import yo.lib.gl.stage.LandscapeHostTouchController
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.mp.gl.landscape.app.LandscapeLibrary
import app.weather.thunder.LandscapeContext
import yo.lib.gl.ui.DirectionalShadow
import rs.lib.mp.thread.ThreadController

/**
 * The FolderDrag callbacks run in this order: startTransition, then updateAlphaPhase while
 * scrolling, then completeTransition.
 */
abstract class LandscapeScreen(val app: AppContext): Screen(), LandscapeHostTouchController.FolderDrag {
    companion object {
        /**
         * Positions for showDimmerAt. AFTER inserts the overlay one index past the hud among the
         * children, and any other value uses the hud's own index.
         */
        private var POSITION_AFTER_HUD: Int = 1
        private var POSITION_BEFORE_HUD: Int = 2
    }

    lateinit var nanoMonitor: NanoMonitor
    protected var statusBarController: StatusBarController? = null
    /**
     * A change invalidates the screen and pushes the new state to seven lateinit controllers.
     * Assigning a different value before initControllers has set them throws
     * UninitializedPropertyAccessException, and assigning the same value does nothing.
     */
    var visualState: Int = 0
        set(value){
            if (field == value) return
            field = value
            invalidate()
            liveButtonController.updateVisualState()
            timeIndicatorController.updateVisualState()
            inspectorFolderController.updateVisualState()
            restoreLandscapeViewButtonController.updateVisualState()
            precipitationChanceController.updateVisualState()
            infoFlowController.updateVisualState()
            reportWeatherButton.updateVisualState()
        }
    /**
     * The landscape whose onTransformChange currently holds transformListener. It is tracked so
     * the listener can be moved on a landscape switch and removed on disposal.
     */
    private var currentLandscape: Landscape? = null

    lateinit var hudReadConflict: HudReadConflict
        private set
    private lateinit var uiSchemeController: UiSchemeController
    lateinit var hud: Hud
        protected set
    @JvmField
    var horizontalOffset = 0f
    @JvmField
    var verticalOffset = 0f
    /**
     * Set at the start of initialize(). Disposal uses it to skip releasing objects that only
     * initialize() creates.
     */
    protected var isPreloaded: Boolean = false
        private set


    lateinit var landscapeHostTouchController: LandscapeHostTouchController
        private set
    lateinit var headerController: HeaderController
        protected set
    lateinit var forecastPanelController: ForecastPanelController
        protected set
    lateinit var infoFlowController: InfoFlowController
        protected set
    lateinit var inspectorFolderController: InspectorFolderController
        protected set
    lateinit var liveButtonController: LiveButtonController
        protected set
    lateinit var refreshSwitchController: RefreshSwitchController
        protected set
    lateinit var timeIndicatorController: TimeIndicatorController
        protected set
    lateinit var precipitationChanceController: PrecipitationChanceController
        protected set
    lateinit var reportWeatherButton: ReportWeatherButton
        protected set
    lateinit var restoreLandscapeViewButtonController: RestoreLandscapeViewButtonController
        protected set
    var notificationController: NotificationController? = null
        protected set
    lateinit var debugPanelController: DebugPanelController
        protected set
    lateinit var parallaxPanelController: ParallaxPanelController
        protected set
    lateinit var eventBox: EventBox
    protected var gameView: GameView? = null
    protected lateinit var copyrightBar: CopyrightBar
    protected lateinit var timeBarContainer: DisplayContainer
    lateinit var timeBarController: TimeBarController
        protected set
    /**
     * Created on the first animateHudY call and reused after that.
     */
    private var hudTween: FloatTween? = null
    /**
     * scrollStart and openStartValue are captured in startTransition and combined in
     * updateAlphaPhase to turn scroll progress into folder phase.
     */
    private var scrollStart = 0f
    private var pendingTransition = false
    private var openStartValue = 0f
    /**
     * Counts live message bubbles, raised in showMessage and lowered when each bubble finishes.
     */
    private var activeTouchCount = 0
    private var directionalShadow: DirectionalShadow? = null

    lateinit var alarmPromptController: AlarmPromptController
        protected set

    var baseY = 0f
    @JvmField
    val changeEvent = Signal<Event>()

    protected val overlay = ColorBox()
    /**
     * Starts as NaN so the first animateHudY call never matches, because NaN equals nothing.
     */
    private var lastHudY = Float.NaN
    private val skyHorizonPoint = Point()
    /**
     * On a switch, moves transformListener from the old landscape to the new one. It recomputes
     * the HUD conflict even if the landscape is unchanged.
     */
    private val landscapeSwitchListener = object: EventListener<Event> {
        override fun onEvent(e: Event) {
            if (currentLandscape != landscape) {
                currentLandscape?.onTransformChange?.remove(transformListener)
                currentLandscape = landscape
                landscape.onTransformChange.add(transformListener)
            }
            updateHudConflict()
        }
    }

    /**
     * Gets called when landscape transform is changed.
     * When landscape transform changes hud conflict should be updated.
     */
    private val transformListener = object: EventListener<Any?> {
        override fun onEvent(o: Any?) {
            updateHudConflict()
        }
    }

    val isTouchActive: Boolean
        get() = activeTouchCount != 0

    /**
     * Example: going from 0 to 1 dispatches changeEvent, from 1 to 2 does not, and from 1 back to
     * 0 dispatches again.
     */
    private fun setActiveTouchCount(value: Int) {
        if (activeTouchCount == value) return
        val wasActive = isTouchActive
        activeTouchCount = value
        if (wasActive != isTouchActive) {
            changeEvent.dispatch(null)
        }
    }

    /**
     * Posts to the main thread so the fragment is notified there, whatever thread fires the event.
     */
    protected val reloadListener = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            ThreadController.main().post {
                notifyMainFragment()
            }
        }
    }

    init {
        // Alpha is set later, to 0.5 in showDimmerAt.
        overlay.setColor(0)
    }

    /**
     * Builds a centred bubble near baseY, sized by the UI manager's dpiScale. It fades the sky
     * model's alpha to 0 over 1000 ms, and when the bubble starts fading out, brings the alpha
     * back to 1 over 2000 ms.
     */
    private fun createMessageBubble(text: String): MessageBubble {
        val uiManager = app.getEngine().getView().uiManager
        val textFactory = uiManager.getTextFactory()
        val view = landscape.view
        val container = view.landPart.getContainer()
        // The horizon is in land-container coordinates, so it goes through global coordinates into
        // this screen's local ones. skyHorizonPoint is reused as scratch space.
        skyHorizonPoint.y = view.skyHorizonLevel.toFloat()
        container.localToGlobal(skyHorizonPoint, skyHorizonPoint)
        globalToLocal(skyHorizonPoint, skyHorizonPoint)
        val skyHorizonLevel = skyHorizonPoint.y

        val monitor = MessageBubble(textFactory, this)
        val bubble = monitor
        bubble.anchorX = width / 2f
        bubble.anchorY = baseY

        // Move the bubble a little towards the horizon when it is above it
        if (!skyHorizonLevel.isNaN() && baseY < skyHorizonLevel) {
            // Example: with baseY 100 and horizon 600, the anchor becomes 100 + 500 * 0.2 = 200.
            bubble.anchorY = baseY + (skyHorizonLevel - baseY) * 0.2f
        }
        bubble.setAlign(MessageBubble.ALIGN_CENTER)
        bubble.setStartScale(1.2f)
        // The bubble grows from scale 1.2 to 2.4 over a 4000 ms lifetime.
        bubble.setEndScale(1f + 1.4f)
        bubble.setLifetime(2000L + 2000L)
        // Holds the UI manager's "alpha" property, used as the bubble colour's alpha. Both casts
        // throw if the property is missing or has another type.
        val unitSize = uiManager.getProperty("alpha") as Float
        bubble.color = uiManager.getProperty("color") as Int
        bubble.colorAlpha = unitSize
        val textField = monitor.getTextField()
        val message = text
        textField.setText(message)
        val manager = uiManager

        val fontSize = 600
        // Example: with dpiScale 2 the text wraps at 1200 pixels.
        textField.setMaxWidth(fontSize * manager.dpiScale)
        val skyModel = landscape.view.skyModel
        val animator = skyModel.getAlphaAnimator()
        animator.setTarget(0f)
        animator.setDuration(1000L)
        animator.start()
        monitor.onFadeOut.once(object: EventListener<Event> {
            override fun onEvent(e: Event) {
                // The screen can be disposed while the bubble is still alive, so the sky is left
                // alone then.
                if (isDisposed) return

                val animator = skyModel.getAlphaAnimator()
                animator.setTarget(1f)
                animator.setDuration(2000L)
                animator.start()
            }
        })
        return monitor
    }

    private val landscapeHost: LandscapeHost
        get() = landscapeComponents.getLandscapeHost()

    /** The host of the landscape shown on this screen. */
    val landscapeContainer: LandscapeHost
        get() = landscapeHost

    /**
     * Created on first use with direction 3, then cached and returned on every later call.
     */
    protected fun getDirectionalShadow(): DirectionalShadow {
        var result = directionalShadow
        if (result == null) {
            result = DirectionalShadow()
            result.setDirection(3)
            directionalShadow = result
        }
        return result
    }

    /**
     * When a drag is pending, a phase at exactly 0 or 1 is simply finished, and any other phase
     * animates to the nearer end. Example: 0.7 animates open and 0.3 animates closed. Interaction
     * turned off in startTransition is always turned back on.
     */
    override fun completeTransition() {
        if (pendingTransition) {
            pendingTransition = false
            val phase = inspectorFolderController.getPhase()
            if (phase == 0f || phase == 1f){
                inspectorFolderController.finishPhase()
            } else {
                val movedToOpen = phase > 0.5f
                inspectorFolderController.animatePhase(movedToOpen)
            }
        }
        val forecast = forecastPanelController.getView()
        forecast.setInteractive(true)
        val timeBar = timeBarController.getView()
        timeBar.setInteractive(true)
    }

    override fun updateAlphaPhase(alphaPhase: Float) {
        timeBarController.getTimeBar().cursor.setAlphaPhase(alphaPhase)
        if (pendingTransition) {
            // Example: with openStartValue 0, scrollStart 0.2 and alphaPhase 0.5, the phase is
            // 0.3. The result is clamped to the range 0 to 1.
            val t = openStartValue + alphaPhase - scrollStart
            val value = 1f.coerceAtMost(0f.coerceAtLeast(t))
            inspectorFolderController.setPhase(value)
        }
    }

    /**
     * No folder drag is started for a tablet in landscape orientation, or when no phase is active
     * and HostFeatures is disabled, or when the folder is already in the requested open state.
     * When closing, the panel stops being expandable. The starting value is the folder's open
     * state (1 or 0), or the live phase if one is active. Forecast and time bar interaction is
     * turned off whatever the outcome.
     */
    override fun startTransition(scrollDelta: Float, open: Boolean) {
        // Throws IllegalStateException if the screen is not on a stage.
        val stage = checkNotNull(stage)
        scrollStart = scrollDelta
        val isPortrait = stage.isPortraitOrientation()
        pendingTransition = !(Constants.isTablet && !isPortrait
                || !inspectorFolderController.isPhaseActive() && !HostFeatures.isEnabled()
                || inspectorFolderController.getFolder().isOpen() == open)
        if (pendingTransition) {
            if (!open) {
                inspectorFolderController.getPanel().setExpandable(false)
            }
            openStartValue = if (inspectorFolderController.getFolder().isOpen()) 1f else 0f
            if (inspectorFolderController.isPhaseActive()) {
                openStartValue = inspectorFolderController.getPhase()
            }
            inspectorFolderController.startPhase(open)
        }
        forecastPanelController.getView().setInteractive(false)
        timeBarController.getView().setInteractive(false)
    }

    fun onDoubleTouch(e: Event?) {
        // A null event throws here. The event is only handled and marked consumed in debug or beta
        // builds.
        e as Event
        if (Config.isDebug || Config.isBeta) {
            val host = app.getFragment() as MainFragment
            host.onDebugDoubleTouch()
            e.consumed = true
        }
    }

    open fun setDimmerInteractive(interactive: Boolean) {
        overlay.setInteractive(interactive)
    }

    open fun showDimmerAfterHud(visible: Boolean) {
        showDimmerAt(visible, POSITION_AFTER_HUD)
    }

    open fun showDimmerAt(visible: Boolean, position: Int) {
        var index = if (position == POSITION_AFTER_HUD) children.indexOf(hud) + 1 else children.indexOf(hud)
        DisplayUtils.setChildVisible(this, overlay, visible, index)
        overlay.setAlpha(0.5f)
        invalidate()
    }

    /**
     * Work that depends on initialize() runs only when isPreloaded is set. Overlay disposal and
     * switch-listener removal always run. Listeners are removed before currentLandscape is
     * cleared, so no transform event reaches updateHudConflict afterwards.
     */
    override fun doBeforeChildrenDispose() {
        if (isPreloaded) {
            landscapeHostTouchController.onDoubleTouch.unsubscribe(this::onDoubleTouch)
            landscapeHostTouchController.dispose()
        }
        overlay.dispose()
        landscapeHost.onLandscapeSwitch.remove(landscapeSwitchListener)
        val landscape = currentLandscape
        if (landscape != null) {
            landscape.onTransformChange.remove(transformListener)
            currentLandscape = null
        }
        if (!isPreloaded) return

        uiSchemeController.detach()
        eventBox.dispose()
        nanoMonitor.dispose()
        debugPanelController.detach()
        parallaxPanelController.detach()
        // A subclass's initControllers may leave this unassigned, so it is checked before
        // detaching.
        if (this::refreshSwitchController.isInitialized) {
            refreshSwitchController.detach()
        }
    }

    fun removeGameView() {
        // Throws if no game view was added.
        this.removeChild(checkNotNull(gameView))
        invalidate()
    }

    /**
     * isPreloaded is set first so disposal after a partial initialize still releases the touch
     * controller. initControllers runs after hudReadConflict exists and the transform listener is
     * added, and a null stage throws at the UI scheme step.
     */
    fun initialize() {
        isPreloaded = true
        val host = landscapeHost
        addChild(host)
        landscapeHostTouchController = LandscapeHostTouchController(host, app.getEngine().getGlView(), this)
        landscapeHostTouchController.onDoubleTouch.subscribe(this::onDoubleTouch)
        landscapeHostTouchController.start()

        copyrightBar = CopyrightBar(this)
        eventBox = EventBox(app)

        nanoMonitor = NanoMonitor(landscapeComponents.getLandscapeContext())
        hudReadConflict = HudReadConflict()

        host.onLandscapeSwitch.add(landscapeSwitchListener)
        val landscape = host.landscape
        landscape.onTransformChange.add(transformListener)
        currentLandscape = landscape

        initControllers()
        debugPanelController = DebugPanelController(app)
        debugPanelController.attach()
        parallaxPanelController = ParallaxPanelController(app)
        parallaxPanelController.attach()

        uiSchemeController = UiSchemeController(checkNotNull(stage).uiManager, host)
        uiSchemeController.attach()
        threadController.getTimer().start()
    }

    protected abstract fun initControllers()

    /**
     * Skips a target equal to the last one. On the first call the hud jumps straight to y, so
     * there is no animation from an unknown position. Later calls cancel any running tween and
     * restart a 250 ms move toward the new target.
     */
    protected fun animateHudY(y: Float) {
        if (lastHudY == y) return
        lastHudY = y
        var tween = hudTween
        if (tween == null) {
            tween = TweenUtil.createYTween(hud)
            tween.setDuration(250L)
            hudTween = tween
            hud.setY(y)
        }
        tween.setTarget(y)
        if (tween.isRunning()) {
            tween.cancel()
        }
        tween.start()
    }

    protected open fun notifyMainFragment() {
        // Nothing happens when there is no fragment; a fragment of another type makes the cast
        // throw.
        val hostFragment = app.getFragment() as MainFragment?
        if (hostFragment != null) {
            hostFragment.onScreenNotification()
        }
    }

    val landscapeContext: LandscapeContext
        get() = landscapeComponents.getLandscapeContext()

    val landscape: Landscape
        get() = landscapeHost.landscape

    val landscapeComponents: LandscapeStageController
        get() = app.getEngine().getLandscapeStageController()

    /**
     * Added last, so it sits above the existing children, then invalidated and applied.
     */
    fun addGameView(game: GameView) {
        addChild(game)
        gameView = game
        invalidate()
        apply()
    }

    /**
     * The count goes up before the bubble starts and down only when it finishes, so isTouchActive
     * stays true while any bubble is shown.
     */
    fun showMessage(text: String) {
        val bubble = createMessageBubble(text)
        bubble.onFinish.once(object: EventListener<Event> {
            override fun onEvent(e: Event) {
                setActiveTouchCount(activeTouchCount - 1)
            }
        })
        setActiveTouchCount(activeTouchCount + 1)
        bubble.start()
    }

    /**
     * A manifest level of -1 is passed on as -1. Otherwise levelY = height + scale * (level *
     * vectorScale - viewHeight). Example: height 1000, scale 0.5, view height 1200, level 400,
     * vectorScale 2 gives 1000 + 0.5 * (800 - 1200) = 800, truncated to an Int.
     */
    open fun updateHudConflict() {
        val landscape = landscape
        var levelY = -1
        val info = checkNotNull(landscape.info)
        val hudConflictLevel = info.manifest.defaultView.hudConflictLevel
        if (hudConflictLevel != -1) {
            // Convert the landscape's conflict level to the screen's coordinates
            val view = landscape.view
            val container = view.landPart.getContainer()
            levelY = (height + container.scale * (-view.height + hudConflictLevel * view.getVectorScale())).toInt()
        }
        hudReadConflict.setLevel(levelY)
    }

    /**
     * Covers the band from baseY down to the horizon when baseY is above it, and otherwise the
     * whole screen height. The band is at least 200 * dpiScale high and stays centred when grown.
     * Example: with dpiScale 2 the minimum is 400, so a 300 band moves baseY up by 50 and becomes
     * 400.
     */
    fun createHeartSprite(): FloatingSprites {
        val width = this.width
        var height = this.height
        // A local copy, so the centring below does not move the screen's own baseY.
        var baseY = this.baseY
        val view = landscape.view
        val container = view.landPart.getContainer()
        val point = Point()
        point.y = view.skyHorizonLevel.toFloat()
        container.localToGlobal(point, point)
        globalToLocal(point, point)
        val skyHorizonLevel = point.y

        if (!skyHorizonLevel.isNaN() && this.baseY < skyHorizonLevel) {
            height = skyHorizonLevel - baseY
        }
        val uiManager = checkNotNull(stage).uiManager
        val unitSize = uiManager.dpiScale
        val minSize = 200 * unitSize
        if (height < minSize) {
            baseY -= (minSize - height) / 2
            height = minSize
        }
        val result = FloatingSprites(landscapeComponents.getLandscapeContext())
        result.setSpriteName("Heart")
        result.setX(0f)
        result.setY(baseY)
        result.setWidth(width)
        result.setHeight(height)
        val sprite = result
        val spriteSize = 20 * unitSize
        val bitmapData = checkNotNull(LandscapeLibrary.getInstance().coreTexturesRepo.getUiTextures().alroVio).create(sprite.getSpriteName())
        val texture = bitmapData as Sprite
        // Scales the "Heart" texture to about 20 * dpiScale pixels wide. Example: a texture 40
        // wide with dpiScale 2 gives scale 1, and the maximum scale is twice that.
        val scale = spriteSize / texture.width
        sprite.setMinScale(scale)

        val sprites = result
        val baseSize = sprites.getMinScale()
        sprites.setMaxScale(baseSize * 2)
        // Hearts are fainter at night, at 0.15 peak alpha instead of 0.45.
        result.setMaxAlpha((if (landscapeContext.dayModel.isNight()) 0.15f else 0.45f))

        val effect = result
        // Seven hearts, each living 6000 ms.
        effect.setLifetime(2000L + 2000L + 2000L)
        effect.setCount(7)
        return result
    }

}
