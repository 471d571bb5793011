/*
 * Base display container for one landscape scene, built around a tree of parts under rootPart with
 * a "views" child that holds the current LandscapeView. init binds the stage, context and info,
 * runs the doInit hook, inits the parts and adds a precipitation box; attach then subscribes to
 * info changes, context changes and half-day ticks and forwards them to rootPart, and detach
 * undoes that. Content load tasks join a watcher CompositeTask whose errors are kept and later
 * retried through resumeContentTasks. Season loads are counted so onSeasonLoadFinish fires once
 * all started loads have finished.
 */
package yo.lib.gl.stage.landscape

import kotlin.collections.ArrayList

import rs.lib.mp.Log2
import rs.lib.mp.LogBuffer
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Point
import rs.lib.mp.render.Renderer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.math.MathUtil
import rs.lib.mp.projection.Projector
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.gl.stage.sky.ClassicSkyPart
import yo.lib.mp.gl.core.YoStage
import app.weather.thunder.ContextDelta
import app.weather.thunder.LandscapeContext

/**
 * Base landscape class.
 *
 */
open class MpLandscape() : DisplayContainer() {
    /**
     * Root of the part tree; play state, layout, context changes, ticks, attach, detach and
     * disposal are all forwarded to it.
     */
    @JvmField
    val rootPart: LandscapeRootPart
    val viewContainerPart: LandscapePart
    private var precipiBox: MpPrecipiBox? = null
    val contentTask: CompositeTask
    lateinit var context: LandscapeContext
    /**
     * Landscape content root folder.
     */
    @JvmField
    var assetsDir: String? = null
    /**
     * Incremented by notifyOnSeasonLoadStart and decremented by notifyOnSeasonLoadFinish; zero
     * means no season load is running.
     */
    private var seasonLoadRequestCounter = 0
    var onInit: EventDispatcher<Event> = EventDispatcher()
    @JvmField
    var onHostEvent: EventDispatcher<Event> = EventDispatcher()
    @JvmField
    var onSeasonLoadFinish: EventDispatcher<Event> = EventDispatcher()
    @JvmField
    var onViewChange: EventDispatcher<Event> = EventDispatcher()
    @JvmField
    var onPlayChange: EventDispatcher<Any?> = EventDispatcher()
    @JvmField
    var onTransformChange: EventDispatcher<Any?> = EventDispatcher()
    @JvmField
    var info: LandscapeInfo? = null
    var climateId: String? = null

    private var _view: LandscapeView? = null
    /**
     * Stays -1 until the first valid setViewport call.
     */
    var viewportWidth = -1
        protected set

    var viewportHeight = -1
        protected set
    /**
     * Error events from failed content tasks, waiting for resumeContentTasks to retry them.
     */
    private var contentErrorEvents = ArrayList<TaskEvent?>()
    var isInitialised = false
        private set
    protected var tempPoint: Point = Point()
    /**
     * Before init, or after disposal, the setter only stores the value; rootPart, doPlayChange and
     * onPlayChange are not told.
     */
    var isPlay = false
        set (value) {
            if (field == value) return
            field = value

            if (isInitialised && !isDisposed()) {
                rootPart.setPlay(value)
                doPlayChange(value)
                onPlayChange.dispatch(null)
            }
        }

    /**
     * Marks each content task error as handled and keeps it for a later retry.
     */
    private val onContentError = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val task = value as TaskEvent
            contentErrorEvents.add(task)
            task.consume()
        }
    }
    var constructionStack: Exception? = Exception()

    val yostage: YoStage
get() {
            return getStage() as YoStage
        }

    init {
        // The field is already false, so the setter returns at its equality check before touching
        // rootPart, which is not yet assigned here.
        isPlay = false
        rootPart = LandscapeRootPart(this@MpLandscape)
        viewContainerPart = LandscapePart("views")
        rootPart.add(viewContainerPart)
        contentTask = CompositeTask()
        contentTask.setName("Landscape content watcher")
        contentTask.setWatcher(true)
        contentTask.onErrorSignal.add(onContentError)
    }

    open fun doCreatePrecipiBox(context: LandscapeContext): MpPrecipiBox {
        return MpPrecipiBox()
    }

    fun getHasProjector(): Boolean {
        return view.getHasProjector()
    }

    fun getProjector(): Projector {
        return view.getProjector()
    }

    fun setProjector(value: Projector) {
        view.setProjector(value)
    }

    fun getLandPart(): LandPart? {
        return view.landPart
    }

    fun getSkyPart(): ClassicSkyPart? {
        return view.skyPart
    }

    private val onViewTransformChange = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            onTransformChange.dispatch(null)
        }
    }

    /**
     * The reload flag is read and cleared on the event's thread, while layout and the photo reload
     * run later on this landscape's thread; a full delta triggers a relayout.
     */
    private val onInfoChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            var delta = (value as DeltaEvent).delta as LandscapeInfoDelta
            // the sky editor saved this landscape: its photo view loads the photo and mask again
            val reload = info?.isReloadPending == true
            if (reload) info?.isReloadPending = false
            getThreadController().post {
                if (delta.all) {
                    layout()
                }
                if (reload) (view as? PhotoLandscapeView)?.reloadContent()
            }
        }
    }

    /**
     * Reading view before one has been assigned throws.
     */
    var view: LandscapeView
        get() {
            return checkNotNull(_view)
        }
        set(value) {
            if (_view === value) {
                return
            }

            // The old view is taken out of the container and stops reporting transform changes
            // before the new one is installed.
            if (_view != null) {
                viewContainerPart.remove(view)
                view.onTransformChange.remove(onViewTransformChange)
            }

            // A view that is already a child of the container is not added a second time.
            if (viewContainerPart !== value.parent) {
                viewContainerPart.add(value)
            }

            value.onTransformChange.add(onViewTransformChange)
            _view = value
            onViewChange.dispatch(null)
        }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            val delta = (value as DeltaEvent).delta as ContextDelta

            doLandscapeContextChange()

            rootPart.landscapeContextChange(delta)
        }
    }

    fun getAssetsTextureDir(): String? {
        return assetsDir
    }

    /**
     * Must run before attach, since attach and detach use the lateinit context; the precipitation
     * box is added after onInit listeners have run.
     */
    fun init(context: LandscapeContext, info: LandscapeInfo) {
        isInitialised = true
        setStage(context.getStage())
        this.context = context
        this.info = info
        assetsDir = info.localPath
        doInit()
        rootPart.init()
        onInit.dispatch(null)
        var precipiBox = doCreatePrecipiBox(context)
        rootPart.add(precipiBox)
        this.precipiBox = precipiBox
    }

    fun getRenderer(): Renderer? {
        val stage = checkNotNull(getStage())
        return stage.getRenderer()
    }

    val skyHorizonLevel: Int
        get() = view.getSkyHorizonLevel()

    /**
     * Inserts mc before the first visible child that is closer than the given distance.
     */
    fun nestAtDistance(parent: DisplayContainer, mc: DisplayObject, distance: Float) {
        var children = parent.getChildren()
        var nn = children.size
        var i = 0
        while (i < nn) {
            var ref = parent.getChildAt(i)
            if (ref.isVisible()) {
                var d: Float
                if (ref.getPseudoZ().isNaN()) {
                    d = ref.distance
                } else {
                    d = ref.getPseudoZ() / (if (view.getHasProjector()) view.getProjector().scale else 1f)
                }
                if (d < distance) {
                    break
                }
            }
            i++
        }
        parent.addChildAt(mc, i)
    }

    fun notifyOnSeasonLoadFinish() {
        // A finish without a matching start drives the counter negative and throws with the
        // buffered log text.
        seasonLoadRequestCounter--
        if (seasonLoadRequestCounter < 0) throw RuntimeException("""
    seasonLoadRequestCounter < 0, log...
    ${LogBuffer.text}
    """.trimIndent())
        // onSeasonLoadFinish fires only when the last outstanding load finishes.
        if (seasonLoadRequestCounter == 0) {
            onSeasonLoadFinish.dispatch(null)
        }
    }

    fun notifyOnSeasonLoadStart() {
        seasonLoadRequestCounter++;
    }

    fun dispatchHostEvent(event: LandscapeHostEvent?) {
        onHostEvent.dispatch(event)
    }

    val isSeasonLoading: Boolean
        get() = (seasonLoadRequestCounter != 0)


    protected open fun doAttach() {
    }

    /**
     * Without an info argument, later info changes are not observed; context and half-day tick
     * listeners are always added.
     */
    @JvmOverloads
    fun attach(info: LandscapeInfo? = null) {
        doAttach()
        rootPart.attach()
        doAfterAttach()
        if (info != null) {
            this.info = info
            info.onChange.addListener(onInfoChange)
        }

        this.context.onChange.add(onLandscapeContextChange)
        var stage = checkNotNull(getStage())
        stage.getOnHalfDayTick().add(onHalfDayTick)
    }

    protected open fun doAfterAttach() {
    }

    protected open fun doDetach() {
    }

    /**
     * Unsubscribes in roughly reverse order of attach and also disposes the precipitation box.
     */
    fun detach() {
        var stage = checkNotNull(getStage())
        stage.getOnHalfDayTick().remove(onHalfDayTick)
        this.context.onChange.remove(onLandscapeContextChange)
        info?.onChange?.removeListener(onInfoChange)
        precipiBox?.dispose()
        rootPart.detach()
        doDetach()
    }

    private val onHalfDayTick = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            rootPart.halfDayTick()
        }
    }

    /**
     * Parts are disposed before the container disposes its display children.
     */
    override fun doBeforeChildrenDispose() {
        rootPart.dispose()
    }

    override fun doDispose() {
        this.contentTask.onErrorSignal.remove(onContentError)
        super.doDispose()
    }

    protected open fun doInit() {
    }

    protected open fun doPlayChange(isPlay: Boolean) {
    }

    protected open fun doLandscapeContextChange() {
    }

    /**
     * Subclass contributions are added first, then rootPart's composite preload task when it
     * supplies one.
     */
    fun createPreloadTask(): Task? {
        val preloadTask = CompositeTask()
        preloadTask.setName("Landscape preload, landscape=$this")
        doContributePreloadTask(preloadTask)
        val compositeTask = rootPart.requestCompositePreloadTask()
        if (compositeTask != null) {
            preloadTask.add(compositeTask)
        }
        return preloadTask
    }

    protected open fun doContributePreloadTask(parent: CompositeTask) {
    }

    fun contentLoadTaskStart(task: Task) {
        // Must be called on this landscape's thread.
        getThreadController().assertThread()
        contentTask.add(task)
    }

    fun specialEvent(name: String?) {
        rootPart.specialEvent(name)
    }

    open fun setupVideoCapture(trackId: String) {
    }

    open fun setupScreenshot(shotId: String, callback: Runnable) {
    }

    fun getWidth(): Int {
        return view.getWidth()
    }

    fun getHeight(): Int {
        return view.getHeight()
    }

    fun setViewport(viewportWidth: Int, viewportHeight: Int) {
        // An unchanged size returns early; a zero width or height is logged and ignored, so the
        // previous size stays.
        if (MathUtil.isEqual(this.viewportWidth, viewportWidth) && MathUtil.isEqual(this.viewportHeight, viewportHeight)) {
            return
        }

        if (viewportWidth == 0 || viewportHeight == 0) {
            Log2.warning("Landscape.setViewWidth(), unexpected input, viewportWidth=${viewportWidth}, viewportHeight=${viewportHeight}")
            return
        }

        this.viewportWidth = viewportWidth
        this.viewportHeight = viewportHeight

        layout()
    }

    /**
     * True when failed content tasks are waiting for a retry.
     */
    fun haveContentTasks(): Boolean {
        return contentErrorEvents.size != 0
    }

    fun layout() {
        rootPart.layout()
    }

    fun opened() {
        rootPart.opened()
    }

    /**
     * The error list is swapped for a new one before retrying, so errors raised during the retries
     * are kept for the next call.
     */
    fun resumeContentTasks(isForced: Boolean, isSilent: Boolean) {
        if (contentErrorEvents.size == 0) return
        val errors = this.contentErrorEvents
        contentErrorEvents = ArrayList<TaskEvent?>()
        val n = errors.size
        for (i in 0 until n) {
            errors[i]?.getRetryCallback()?.retry(isForced, isSilent)
        }
    }
}
