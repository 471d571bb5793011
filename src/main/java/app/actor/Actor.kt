/*
 * Wraps a single content display object in a container that keeps a world position (x, y, z) and
 * maps it to screen coordinates through an optional projector. World coordinates, z, scale,
 * direction and flip all end up in the container's own x, y and scale; z also feeds a
 * projector-derived scale factor and an optional re-sort among siblings by depth. The actor runs
 * one animation script at a time, with at most one queued successor, and a ticker feeds its delta
 * through tick to that script. Pointer events become press, drag and tap state, which is relayed
 * to the current script when it is an ActorScript.
 */
package app.actor

import app.Constants
import rs.lib.mp.event.Signal
import app.script.AnimationScript
import rs.lib.mp.Log2
import rs.lib.mp.projection.Projector
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayUtils
import rs.lib.mp.display.MouseEvent
import rs.lib.mp.display.Point
import rs.lib.mp.display.Rectangle
import rs.lib.mp.screen.ScreenInfo
import rs.lib.mp.time.Ticker
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import kotlin.math.abs

open class Actor(content: DisplayObject?) : DisplayContainer() {
    @JvmField
    var content: DisplayObject

    /**
     * A null content is rejected at construction, so content is non-null for the whole lifetime of
     * the actor.
     */
    init {
        if (content == null) {
            throw RuntimeException("dob is null")
        }
        this.content = content
    }

    @JvmField
    var autodispose: Boolean = false
    var ax: Float = 0f
    /**
     * Factory called on pointer down to build a drag script; it runs only when no drag script is
     * active, and the finish callback clears dragScript so the next press can build a fresh one.
     */
    var createDragScript: Function1<Actor, ActorScript>? = null
    var dragScript: ActorScript? = null
    /**
     * Non-null only between pointer down and pointer up; each actual change fires onPressChange,
     * and isPressed reads it.
     */
    var dragStartPoint: Point? = null
        private set(value) {
            if (field == value) return
            field = value
            onPressChange.dispatch()
        }
    var isFlipX: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            updateDobScale()
            onFlipX.dispatch(null)
        }
    var height: Float = 0f
    /**
     * Set once the pointer moves farther than Constants.dragThreshold from the press point on that
     * axis, and reset on each press; either flag suppresses the tap on release.
     */
    var isHorizontalDragged: Boolean = false
    /**
     * When true, runNextScript starts scripts immediately instead of queueing them behind the
     * running one.
     */
    var isIdle: Boolean = false
    var isVerticalDragged: Boolean = false
    private var isZOrderUpdateEnabled: Boolean = false
    private var locationTransform: LocationTransform? = null
    /**
     * Script waiting to start after the current one finishes normally, or at the next control
     * point.
     */
    private var nextScript: AnimationScript? = null
    private var projector: Projector? = null
    private var script: AnimationScript? = null
    var targetVx: Float = 0f
    private var ticker: Ticker? = null
    @JvmField
    var vx: Float = 0f
    @JvmField
    var vy: Float = 0f
    @JvmField
    var vz: Float = 0f
    var width: Float = 0f
    /**
     * Base scale as requested by callers; the displayed scale is this multiplied by the
     * projector's scale at worldZ, and possibly negated.
     */
    private var _scaleX: Float = 1.0f
    private var _scaleY: Float = 1.0f
    /**
     * World coordinates are the source of truth; the container's x and y are derived from them
     * through the projector, or equal them when there is none.
     */
    private var worldX: Float = 0f
    private var worldY: Float = 0f
    private var worldZ: Float = 0f
    @JvmField
    var onControlPoint: Signal<Event> = Signal()
    @JvmField
    val onExit: EventDispatcher<ActorEvent> = EventDispatcher()
    @JvmField
    var onFlipX: Signal<Event> = Signal()
    @JvmField
    var onPressChange: EventDispatcher<Any> = EventDispatcher()
    @JvmField
    var onTap: EventDispatcher<MouseEvent> = EventDispatcher()
    /**
     * Defaults to true, so exited disposes the actor unless this is cleared.
     */
    @JvmField
    var toDisposeOnExit: Boolean = true

    @JvmField
    var onDisposed: Signal<ActorEvent> = Signal()

    /**
     * Registered on the projector's change signal only while the actor is parented; it refreshes
     * only the screen Y, from the stored worldY and worldZ.
     */
    private val onYProjectionChange: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            val projector = projector ?: throw IllegalStateException("Required value was null.")
            val actor = this@Actor
            super@Actor.setY(projector.projectY(actor.worldY, actor.worldZ))
        }
    }

    /**
     * Skips ticks after disposal and passes the ticker's delta to tick.
     */
    private val onTickerTick: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (this@Actor.isDisposed()) {
                return
            }
            val ticker = ticker ?: throw IllegalStateException("Required value was null.")
            val time = ticker.delta
            tick(time)
        }
    }

    /**
     * Pushes the new play state into the current script; the doPlayChange hook is skipped while
     * the container is being added to the stage.
     */
    open var isPlay: Boolean = true
        set(value) {
            if (field == value) {
                return
            }
            field = value
            updateScriptPlay()
            if (!this.addingToStage) {
                doPlayChange(value)
            }
        }

    /**
     * Each finishing script first detaches this listener from itself. A finish from anything other
     * than the current script is ignored. A cancelled script clears the current slot but does not
     * start the queued one; a script that finishes normally hands over to nextScript.
     */
    private val onScriptFinish: EventListener<AnimationScript.ScriptEvent> =
        object : EventListener<AnimationScript.ScriptEvent> {
            override fun onEvent(event: AnimationScript.ScriptEvent?) {
                val script = (event as AnimationScript.ScriptEvent).script
                script.onFinishSignal.remove(this)
                if (this@Actor.script != script) {
                    return
                }
                setScript(null)
                if(script.isCancelled) return
                if (nextScript != null) {
                    val nextScript = nextScript
                    this@Actor.nextScript = null
                    startScript(nextScript!!)
                }
            }
        }

    /**
     * Both start at 2, so no direction mirroring applies initially.
     */
    private var direction: Int = 2
    private var mcDirection: Int = 2

    /**
     * Does nothing beyond the signal when nothing is queued. If the current script is not running,
     * the queued one stays queued; if it is running, the queued one starts only when cancelling
     * leaves the current slot empty.
     */
    private fun handleControlPoint() {
        onControlPoint.dispatch(null)
        val nextScript = nextScript ?: return
        val script = script
        if (script != null) {
            if (!script.isRunning) return
            script.cancel()
            if (this.script!=null) return
        }
        this.nextScript = null
        startScript(nextScript)
    }

    /**
     * Clears the slot before cancelling, so the cancelled script's finish event no longer matches
     * the current script and cannot start the queued one; then installs and starts next.
     */
    private fun startScript(next: AnimationScript) {
        var script = this.script
        if (script != null) {
            setScript(null)
            script.cancel()
        }
        setScript(next)
        next.start()
    }

    private fun updateDobScale() {
        val direction = getDirection()
        val mcDirection = mcDirection
        // mirror is 1 when direction differs from mcDirection and direction is 1 or 2. Example:
        // direction 1, mcDirection 2 and flipX false give mirror 1, so the displayed scaleX
        // becomes -_scaleX * zScale.
        var mirror = 0
        if (direction != mcDirection && (getDirection() == 1 || getDirection() == 2)) {
            mirror = 1
        }
        // Horizontal scale is negated when exactly one of flipX and direction mirroring applies
        var invert = 0
        if ((!this.isFlipX || mirror == 0) && (isFlipX || mirror != 0)) {
            invert = 1
        }
        // zScale comes from the projector at the current worldZ, so any change of z must rerun
        // this method, as setWorldZ does.
        var zScale = 1.0f
        val projector = projector
        if (projector != null) {
            zScale = projector.scaleAt(getWorldZ())
        }
        super.setScaleX(_scaleX * zScale * (if (invert != 0) -1 else 1))
        super.setScaleY(_scaleY * zScale)
    }

    /**
     * Called after every script swap and every pointer event so the current script follows isPlay.
     */
    private fun updateScriptPlay() {
        val play = isPlay
        script?.setPlay(play)
    }

    /**
     * Measures content, stores its visual size multiplied by the base scale, and sets a hit
     * rectangle centred on the origin that is at least the minimum size in screen terms. Example:
     * density 2 gives a 60 px minimum; with scale 2 and content 20x50 the hit area is 30x50 local
     * units, starting at (-15, -25).
     */
    @JvmOverloads
    fun autoSizeAndHitArea(minWidth: Int = -1, minHeight: Int = -1) {
        var minWidth = minWidth
        var minHeight = minHeight
        if (minWidth == -1) {
            minWidth = (ScreenInfo.density * 30).toInt()
        }
        if (minHeight == -1) {
            minHeight = (ScreenInfo.density * 30).toInt()
        }
        val point = Point()
        DisplayUtils.measureSize(content, point)
        width = point.x * scale
        height = point.y * scale
        point.x = point.x.coerceAtLeast(minWidth / scale)
        val hitHeight = point.y.coerceAtLeast(minHeight / scale)
        point.y = hitHeight
        val hitWidth = point.x
        this.hitRect = Rectangle(-hitWidth / 2.0f, -hitHeight / 2.0f, hitWidth, hitHeight)
    }

    fun controlPoint() {
        handleControlPoint()
    }

    /**
     * Content becomes a child only while the actor itself is added, and z-order is settled before
     * the base class runs its own add logic.
     */
    override fun doAdded() {
        addChild(content)
        if(isZOrderUpdateEnabled) {
            updateZOrder()
        }
        super.doAdded()
        projector?.let { projector ->
            val onChange = projector.onChange
            if (onChange != null) {
                onChange.add(this.onYProjectionChange)
            }
        }
    }

    /**
     * Detaches from the ticker first so no further ticks arrive, drops the queued script without
     * cancelling it, cancels a running current script, and only then announces disposal.
     */
    override fun doDispose() {
        if (ticker != null) {
            setTicker(null)
        }
        if (nextScript != null) {
            nextScript = null
        }
        script?.let { script ->
            if (script.isRunning) {
                script.cancel()
            }
            setScript(null)
        }
        val event = ActorEvent("disposed", this)
        onDisposed.dispatch(event)
    }

    /**
     * Every motion is consumed. Press state and drag flags are updated before the script sees the
     * event, so an ActorScript's motion handler reads the updated state; a release with neither
     * drag flag set counts as a tap.
     */
    override fun doMotion(event: MouseEvent) {
        event.consumed = true
        if (event.isDown()) {
            dragStartPoint = Point(event.getX(), event.getY())
            isVerticalDragged = false
            this.isHorizontalDragged = false
            if (dragScript == null) {
                val createDragScript = this.createDragScript
                if (createDragScript != null) {
                    val newDragScript = createDragScript(this)
                    newDragScript.setOnFinishCallbackFun { dragScript = null }
                    this.dragScript = newDragScript
                    newDragScript.start()
                }
            }
        } else if (event.isMove()) {
            val dragStartPoint = dragStartPoint ?: return
            // Each axis is tested separately, so a diagonal move can set both flags; neither flag
            // is cleared until the next press.
            val threshold = Constants.dragThreshold
            val limit = threshold.toFloat()
            val distanceX: Float = abs(dragStartPoint.x - event.getX())
            if (distanceX > limit) {
                this.isHorizontalDragged = true
            }
            if (abs(dragStartPoint.y - event.getY()) > limit) {
                this.isVerticalDragged = true
            }
        } else if (event.isUp()) {
            dragStartPoint = null
        }
        updateScriptPlay()
        if (this.script is ActorScript) {
            (this.script as ActorScript).motion(event)
        }
        if (event.isUp() && !isDragged()) {
            tap(event)
        }
    }

    /**
     * Mirrors doAdded: the content and the projector listener are detached before the base class's
     * removal.
     */
    override fun doRemoved() {
        val content = this.content
        if (content.parent != null) {
            removeChild(content)
        }
        projector?.let { projector ->
            val onChange = (projector.onChange)
            if (onChange != null) {
                onChange.remove(this.onYProjectionChange)
            }
        }
        super.doRemoved()
    }

    /**
     * Actors with autodispose set dispose themselves once they leave the stage.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        if (autodispose && !isDisposed()) {
            dispose()
        }
    }

    /**
     * Hook, then exit event, then optional disposal, so onExit listeners still see an undisposed
     * actor.
     */
    fun exited() {
        doExited()
        val event = ActorEvent(EVENT_EXIT, this)
        onExit.dispatch(event)
        if (toDisposeOnExit) {
            dispose()
        }
    }

    /**
     * Throws ClassCastException if content is not a DisplayContainer.
     */
    fun getContainer(): DisplayContainer {
        return content as DisplayContainer
    }

    open fun getDirection(): Int {
        return direction
    }

    /**
     * Directions 2 and 3 give +1; any other value gives -1.
     */
    fun getDirectionSign(): Int {
        return if (getDirection() == 2 || getDirection() == 3) 1 else -1
    }

    /**
     * Unlike getScale, this returns the displayed horizontal scale, including depth scaling and
     * the sign from mirroring.
     */
    fun getDobScale(): Float {
        return super.getScaleX()
    }

    fun getMcDirection(): Int {
        return mcDirection
    }

    fun getProjector(): Projector? {
        return projector
    }

    /**
     * Returns the base scale, not the displayed one.
     */
    override fun getScale(): Float {
        return _scaleX
    }

    override fun getScaleX(): Float {
        return super.getScaleX()
    }

    override fun getScaleY(): Float {
        return super.getScaleY()
    }

    /**
     * Screen position is the container's own position, as derived from world coordinates.
     */
    fun getScreenX(): Float {
        return super.getX()
    }

    fun getScreenY(): Float {
        return super.getY()
    }

    fun getScript(): AnimationScript? {
        return script
    }

    fun getTicker(): Ticker? {
        return ticker
    }

    fun getWorldX(): Float {
        return worldX
    }

    fun getWorldY(): Float {
        return worldY
    }

    fun getWorldZ(): Float {
        return worldZ
    }

    /**
     * Returns 1 when there is no projector.
     */
    fun getZScale(): Float {
        val projector = projector
        return projector?.scaleAt(worldZ) ?: 1.0f
    }

    fun isDragged(): Boolean {
        return isHorizontalDragged || isVerticalDragged
    }

    fun isPressed(): Boolean {
        return dragStartPoint != null
    }

    fun reflectZ() {
        // api: Update z-order & scale
        updateZOrder()
        updateDobScale()
    }

    fun runNextScript(s: AnimationScript) {
        runScript(s, true)
    }

    fun runScript(s: AnimationScript) {
        runScript(s, false)
    }

    fun setDobX(value: Float) {
        super.setX(value)
    }

    fun setDobY(value: Float) {
        super.setY(value)
    }

    fun setLocationTransform(t: LocationTransform) {
        if (this.locationTransform != t) {
            throw NullPointerException()
        }
    }

    fun setMcDirection(mcDirection: Int) {
        if (this.mcDirection == mcDirection) return
        this.mcDirection = mcDirection
        updateDobScale()
    }

    open fun setDirection(direction: Int) {
        if (this.direction == direction) return
        this.direction = direction
        updateDobScale()
    }

    /**
     * Moves the Y listener from the old projector to the new one only when the actor is parented;
     * otherwise doAdded attaches it later.
     */
    fun setProjector(projector: Projector?) {
        val isAdded = parent != null
        if (isAdded) {
            this.projector?.onChange?.remove(this.onYProjectionChange)
        }
        this.projector = projector
        if (isAdded) {
            projector?.onChange?.add(this.onYProjectionChange)
        }
    }

    /**
     * Each scale setter stores the base scale and rebuilds the displayed scale, so depth scaling
     * and mirroring are kept.
     */
    override fun setScale(value: Float) {
        _scaleX = value
        this._scaleY = value
        updateDobScale()
    }

    override fun setScaleX(value: Float) {
        _scaleX = value
        updateDobScale()
    }

    override fun setScaleY(value: Float) {
        _scaleY = value
        updateDobScale()
    }

    /**
     * Inverts the projection at the current worldZ; without a projector, screen and world X are
     * the same.
     */
    fun setScreenX(screenX: Float) {
        val x: Float
        val projector = projector
        if (projector == null) {
            setWorldX(screenX)
            return
        }
        x = projector.unprojectX(screenX, getWorldZ())
        setWorldX(x)
    }

    fun setScreenY(screenY: Float) {
        val y: Float
        val projector = projector
        if (projector == null) {
            setWorldY(screenY)
            return
        }
        y = projector.unprojectY(screenY, getWorldZ())
        setWorldY(y)
    }

    /**
     * Moves the finish listener from the old script to the new one and syncs play state; passing
     * the current script does nothing.
     */
    fun setScript(script: AnimationScript?) {
        if (this.script == script) return
        val it = this.script
        if (it != null) {
            val signal = it.onFinishSignal
            if (signal != null) {
                signal.remove(onScriptFinish)
            }
        }
        this.script = script
        if (script != null) {
            val signal = script.onFinishSignal
            if (signal != null) {
                signal.add(onScriptFinish)
            }
        }
        updateScriptPlay()
    }

    /**
     * Moves the tick listener from the old ticker to the new one; null only detaches.
     */
    fun setTicker(ticker: Ticker?) {
        val onTick: EventDispatcher<Event>
        if (this.ticker == ticker) return
        val oldOnTick: EventDispatcher<Event>?
        val it: Ticker? = this.ticker
        if (it != null) {
            oldOnTick = it.onTick
            if (oldOnTick != null) {
                oldOnTick.remove(onTickerTick)
            }
        }
        this.ticker = ticker
        if (ticker == null) return
        onTick = ticker.onTick
        onTick.add(onTickerTick)
    }

    fun setWorldX(worldX: Float) {
        if (this.worldX == worldX) return
        this.worldX = worldX
        if (locationTransform != null) {
            throw NullPointerException()
        } else {
            val projector = projector
            if (projector == null) {
                super.setX(worldX)
                return
            }
            super.setX(projector.projectX(worldX, getWorldZ()))
        }
    }

    fun setWorldY(worldY: Float) {
        if (this.worldY == worldY) {
            return
        }
        this.worldY = worldY
        if (locationTransform != null) {
            throw NullPointerException()
        } else {
            val projector = projector
            if (projector == null) {
                super.setY(worldY)
                return
            }
            super.setY(projector.projectY(worldY, getWorldZ()))
        }
    }

    /**
     * Both the projected position and the depth scale depend on z, so X and Y are reprojected
     * here, then order and scale are refreshed. Without a projector, the screen position is left
     * as it is.
     */
    fun setWorldZ(worldZ: Float) {
        if (this.worldZ == worldZ) return
        this.worldZ = worldZ
        val projector = projector
        if (projector != null) {
            super.setX(projector.projectX(getWorldX(), worldZ))
            super.setY(projector.projectY(getWorldY(), worldZ))
        }
        if (isZOrderUpdateEnabled) {
            updateZOrder()
        }
        updateDobScale()
    }

    /**
     * Takes effect on the next z change or add; it does not reorder immediately.
     */
    fun setZOrderUpdateEnabled(isZOrderUpdateEnabled: Boolean) {
        if (this.isZOrderUpdateEnabled == isZOrderUpdateEnabled) {
            return
        }
        this.isZOrderUpdateEnabled = isZOrderUpdateEnabled
    }

    /**
     * Subclass hook first, then the current ActorScript, then the onTap listeners.
     */
    fun tap(event: MouseEvent) {
        doTap(event)
        val script = this.script
        if (script is ActorScript) script.tap(event)
        onTap.dispatch(event)
    }

    /**
     * Forwards the ticker delta to the current script; subclasses may override this to add
     * per-frame behaviour.
     */
    open fun tick(time: Long) {
        script?.let { script ->
            script.tick(time)
        }
    }

    /**
     * Higher z ends up at a lower child index. Invisible siblings, and non-actors whose pseudo z
     * is NaN, are skipped. Example: siblings with z [5, 3, self 4, 2] at indices 0 to 3; the
     * downward pass passes z 3 and stops at 5, the upward pass stops at 2, so the actor moves to
     * index 1.
     */
    fun updateZOrder() {
        // api: Move our child index to match our z
        val container = parent as? DisplayContainer ?: return
        val indexOf = container.children.indexOf(this)
        if (indexOf == -1) {
            Log2.error("child is not inside parent")
        }
        var indexOf2 = indexOf
        // Search down the list while our z is greater than the child's z
        var i = indexOf
        while (i != 0) {
            i--
            val childAt = container.getChildAt(i)
            if (!childAt.isVisible) continue
            val childZ = (if (childAt is Actor) childAt.worldZ else if (childAt.getPseudoZ().isNaN()) continue else childAt.getPseudoZ())
            if (worldZ > childZ) {
                indexOf2 = i
            } else {
                break
            }
        }

        val childrenCount = container.children.size
        // Search up the list while our z is lower than the child's z
        var i2 = indexOf
        while (i2 != childrenCount - 1) {
            i2++
            val childAt = container.getChildAt(i2)
            if (!childAt.isVisible) continue
            val childZ = (if (childAt is Actor) childAt.worldZ else if (childAt.getPseudoZ().isNaN()) continue else childAt.getPseudoZ())
            if (!(worldZ < childZ)) {
                break
            }
            indexOf2 = i2
        }
        if (indexOf == indexOf2) return
        container.addChildAt(this, indexOf2)
    }

    protected open fun doExited() {
    }

    protected open fun doPlayChange(playing: Boolean) {
    }

    protected open fun doTap(event: MouseEvent) {
    }

    /**
     * Ignores a script that is already current or queued, and cancels and drops any other queued
     * script. Queueing happens only for runNextScript when a current script is running and the
     * actor is not idle; otherwise the new script replaces the current one at once.
     */
    private fun runScript(nextScript: AnimationScript, enqueue: Boolean) {
        if (this.script == nextScript) return
        if (this.nextScript == nextScript) return
        if (this.nextScript != null) {
            this.nextScript!!.cancel()
            this.nextScript = null
        }
        val script = this.script
        if (!enqueue || script == null || !script.isRunning || isIdle) {
            startScript(nextScript)
        } else {
            this.nextScript = nextScript
        }
    }

    companion object {
        const val EVENT_EXIT: String = "exit"

        /**
         * Actors report their world z; other display objects report their pseudo z, which
         * updateZOrder treats as absent when it is NaN.
         */
        fun zOf(dob: DisplayObject): Float {
            if (dob is Actor) {
                return dob.getWorldZ()
            }
            return dob.getPseudoZ()
        }

        @JvmStatic
        fun getDobZ(dob: DisplayObject): Float {
            return zOf(dob)
        }
    }
}
