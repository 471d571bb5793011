/*
 * Binds one node of a landscape scene tree to a display object on the stage and drives it through
 * a fixed lifecycle. init resolves the landscape and context and runs children's init, start runs
 * start hooks, attach finds a stage object by path (or creates one) and attaches visible children,
 * and detach and dispose undo this in reverse. Each public lifecycle method runs its protected
 * hook first and then walks the children, so subclasses customize behaviour by overriding the do*
 * methods. Parallax distance is inherited from the nearest ancestor that sets it and is cached per
 * part until a parallaxDistance change resets it down the tree.
 */
package yo.lib.gl.stage.landscape

import app.sound.SoundManager as RsSoundManager
import rs.lib.mp.Diagnostics
import rs.lib.mp.Log2
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayUtils
import rs.lib.mp.display.Point as Offset
import rs.lib.mp.display.Sprite
import rs.lib.mp.display.Stage
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.StageRenderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.math.MathUtil
import rs.lib.mp.texture.ScreenTextureObject
import app.weather.thunder.ContextDelta
import app.weather.thunder.LandscapeContext
import yo.lib.mp.gl.core.YoStage as Yostage

/**
 * Each part keeps a children list and a parent link; the flags isInitialized, isStarted,
 * isAttached and isDisposed record how far the part has gone through init, start, attach and
 * dispose.
 */
open class LandscapePart {
    /**
     * Read only in attachDob: when true and no screenTextureObject exists yet, the dob is set as
     * the content of a new ScreenTextureObject scaled by renderedTextureScale, inserted at index 0
     * of the parent's container, so it must be set before attach.
     */
    var isRenderedToTexture = false
    var renderedTextureScale = 1f

    /**
     * Resolved through the parent chain on first read and then kept, so reading it before the part
     * has a parent stores null for good.
     */
    open val viewOrNull: LandscapeView? by lazy {
        parent?.viewOrNull
    }
    @JvmField
    var name: String? = null
    /**
     * Used only for a dob created by doCreateDob: when not NaN, the dob's x is vectorX times the
     * view's vector scale; vectorY below works the same way for y.
     */
    @JvmField
    var vectorX = Float.NaN
    @JvmField
    var vectorY = Float.NaN

    /**
     * Set by the constructor, or copied from the parent in init; a root part needs it set before
     * init.
     */
    lateinit var landscape: Landscape
    lateinit var context: LandscapeContext
    @JvmField
    var children = ArrayList<LandscapePart>()
    /**
     * Name of the stage object this part binds to, looked up in the parent's container; text
     * before the first "/" names an intermediate container, so "sky/cloud" looks up "sky" and then
     * "cloud" inside it.
     */
    @JvmField
    protected var path: String? = null

    /**
     * null appends a created dob, ANCHOR_FIRST inserts it at index 0, and any other value inserts
     * it at the index of the sibling with that name.
     */
    private val anchor: String?

    @JvmField
    var parent: LandscapePart? = null

    /**
     * Non-null only between attachDob and detachDob; attachDob returns early while it is set.
     */
    @JvmField
    var dob: DisplayObject? = null
    /**
     * Showing attaches only if the parent is attached and throws when there is no parent; hiding
     * detaches and hides the stage object found by path, but only when attached.
     */
    var visible = true
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                if (checkNotNull(parent).isAttached) {
                    attach()
                }
            } else {
                if (isAttached) {
                    detach()
                    hideStageDob()
                }
            }
        }

    /**
     * Distance in world coordinates.
     */
    open var distance = Float.NaN
        set(value) {
            if (MathUtil.isEqual(field, value)) return
            field = value
        }

    /**
     * Screen-space depth: the value is always stored, but it becomes a distance only while
     * attached, e.g. pseudoZ 200 at 4 pixels per meter gives distance 50; attach repeats the
     * conversion.
     */
    var pseudoZ = Float.NaN
        set(value) {
            field = value
            if (!isAttached) return
            val pixelsPerMeter = view.projector.pixelsPerMeter
            if (pixelsPerMeter.isNaN()) throw IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=$path")
            distance = value / pixelsPerMeter
        }

    @JvmField
    var isAttached = false

    @JvmField
    var isStarted = false

    @JvmField
    var isDisposed = false

    /**
     * When the object found on stage is not a DisplayContainer, true makes doAttachDob wrap it in
     * a new container so children can be added.
     */
    @JvmField
    var wantContainer = false

    /**
     * Set by opened(); after that, attachShallow also calls opened() on the children.
     */
    protected var wasOpened = false
    /**
     * Cleared by a finish listener added in init, so requestCompositePreloadTask only collects
     * unfinished tasks.
     */
    protected var preloadTask: Task? = null
    var screenTextureObject: ScreenTextureObject? = null

    /**
     * When set, getContainer returns it in preference to the dob, so children attach into it.
     */
    @JvmField
    protected var customContainer: DisplayContainer? = null

    /**
     * true when no stage object matched the path, or when the bound object is a non-Sprite
     * container with no children.
     */
    var isEmpty = false
        private set

    private var isInitialized = false

    /**
     * When false, getContainer demands customContainer, and attach skips doContentAttach and
     * attaching children.
     */
    @JvmField
    protected var isAutoContentContainer = true
    /**
     * When set, the vertical parallax shift uses this distance instead of the inherited parallax
     * distance.
     */
    @JvmField
    protected var myYParallaxDistance = Float.NaN
    private var nearParallaxDistance = Float.NaN


    /**
     * One can assess the whole hierarchy of parts via this signal.
     * It is fired separately for each descendant of the detached part.
     */
    @JvmField
    var onDetach = EventDispatcher<Any>()

    /**
     * Parallax affects the point movement speed depending on this parameter.
     * NaN means not defined. This value is used to compute dob parallax distance, see the method requestDobParallaxDistance.
     */
    open var parallaxDistance = Float.NaN
        set(value) {
            // Clears the cached dob parallax distance here and in every descendant that inherits
            // it.
            if (field == value) return
            field = value
            deepResetDobParallaxDistance(this)
        }

    private var dobParallaxDistance = Float.NaN
    private var isDobParallaxDistanceValid = false
    private var isParallaxSetInDescendantValid = false
    private var myIsParallaxSetInDescendant = false
    /**
     * The dob position recorded at each attach; parallax offsets are added to it and detachDob
     * restores it.
     */
    private var initialLocation: Offset? = null
    /**
     * Height of the dob at attach, the base for the vertical scale in doReflectParallax.
     */
    private var initialHeight = 0f

    /**
     * Same lookup as viewOrNull but throws when no ancestor provides a view.
     */
    val view: LandscapeView by lazy {
        checkNotNull(viewOrNull)
    }

    fun getRenderer(): StageRenderer = context.renderer as StageRenderer

    fun getSoundManager(): RsSoundManager = landscape.context.soundManager as RsSoundManager

    fun getStage(): Stage = checkNotNull(landscape.stage)

    fun getYostage(): Yostage = landscape.yostage

    /**
     * Kept across detach and attach, so reattaching reuses the same object instead of calling
     * doCreateDob again.
     */
    @JvmField
    protected var createdDob: DisplayObject? = null

    open fun isPlay(): Boolean {
        return landscape.isPlay
    }

    /**
     * Index -1 means append.
     */
    fun add(child: LandscapePart) {
        this.add(-1, child)
    }

    /**
     * The child is first removed from its old parent, which detaches it if it is attached, and is
     * then brought up to this part's state in the order init, start, attach. When this part is
     * attached, start() already attaches the child, so the third check is then skipped.
     */
    fun add(index: Int, child: LandscapePart) {
        val oldParent = child.parent
        if (oldParent != null) {
            oldParent.remove(child)
        }
        if (index != -1) {
            this.children.add(index, child)
        } else {
            this.children.add(child)
        }
        child.parent = this
        if (this.isInitialized && !child.isInitialized) {
            child.init()
        }

        if (this.isStarted && !child.isStarted) {
            child.start()
        }

        if (this.isAttached && !child.isAttached) {
            child.attach()
        }
    }

    /**
     * Passes the request up the parent chain until a subclass overrides it; throws at a part
     * without a parent.
     */
    open fun buildDobForKey(key: String?): DisplayObject? {
        return checkNotNull(this.parent).buildDobForKey(key)
    }

    /**
     * Override with actual logic of your part model start.
     */
    protected open fun doStart() {}

    /**
     * Needs a parent. When the parent is attached and this part is visible, it attaches this
     * part's content and dob; when it is invisible, it only hides the stage object. Children are
     * started afterwards, and doAfterAttach runs whenever the parent is attached, even if this
     * part is hidden.
     */
    fun start() {
        if (this.isStarted) {
            Log2.warn("LandscapePart.start(), second time call")
            return
        }

        startShallow()
        val parent = checkNotNull(this.parent)
        if (parent.isAttached) {
            if (this.visible) {
                this.doContentAttach()
                attachShallow()
            } else {
                hideStageDob()
            }
        }

        val size = this.children.size
        for (i in 0 until size) {
            val part = this.children[i]
            if (part.isStarted) continue
            part.start()
        }

        if (parent.isAttached) {
            doAfterAttach()
        }
    }

    /**
     * Resolution order is customContainer, then this part's dob, then the parent's container, so a
     * part whose dob is not a container throws instead of falling through to the parent.
     */
    fun getContainer(): DisplayContainer {
        if (!isAutoContentContainer) {
            val customContainer = customContainer
            if (customContainer == null) {
                Diagnostics.setExtra("landscape", landscape.info?.id)
                throw IllegalStateException("container is null unexpectedly, this=$this")
            }
            return customContainer
        }
        val contentDob = customContainer ?: dob ?: checkNotNull(parent).getContainer()
        if (contentDob is DisplayContainer) return contentDob
        throw IllegalStateException()
    }

    /**
     * Pre-order over the whole subtree, whether or not parts are attached.
     */
    fun halfDayTick() {
        doHalfDayTick()
        val size = children.size
        if (size > 0){
            for (i in 0 until size) {
                children[i].halfDayTick()
            }
        }
    }

    /**
     * Initializes its children immediately after its own initialization.
     */
    fun init() {
        // Order matters: landscape and context must be set before doInit, children are initialized
        // after this part's doInit, and the preload task is created only after all children are
        // initialized.
        if (this.isInitialized) throw IllegalStateException("init() called for the second time")
        if (!this::landscape.isInitialized) {
            this.landscape = checkNotNull(this.parent).landscape
        }
        this.isInitialized = true
        this.context = this.landscape.context
        doInit()

        val size = this.children.size
        for (i in 0 until size) {
            val part = this.children[i]
            if (part.isInitialized) continue
            part.init()
        }
        preloadTask = doCreatePreloadTask()
        // just for the case forgot to set it for initialized preload task
        val preloadTask = preloadTask
        if (preloadTask != null) {
            if (!preloadTask.hasName())
                preloadTask.setName("LandscapePart.preloadTask, path=$path")
            preloadTask.onFinishSignal.add(object : EventListener<Event?> {
                override fun onEvent(e: Event?) {
                    this@LandscapePart.preloadTask = null
                }
            })
        }
    }

    protected open fun doInit() {}

    /**
     * Pre-order; stops at the first part whose doSpecialEvent returns true and reports true.
     */
    fun specialEvent(id: String?): Boolean {
        if (doSpecialEvent(id)) {
            return true
        }
        val size = children.size
        if (size > 0){
            for (i in 0 until size) {
                if (children[i].specialEvent(id)) return true
            }
        }
        return false
    }

    protected open fun doSpecialEvent(id: String?): Boolean {
        return false
    }

    /**
     * Attaches all if not attached.
     */
    open fun attach() {
        if (!this.isStarted) {
            startShallow()
        }
        if (this.isAttached) {
            Log2.warn("LandscapePart.attach(), second call")
            return
        }
        if (!this.pseudoZ.isNaN()) {
            // Unlike the pseudoZ setter, this does not check pixelsPerMeter, so a NaN value gives
            // a NaN distance.
            this.distance = this.pseudoZ / view.projector.pixelsPerMeter
        }
        this.attachShallow()
        if (this.isAutoContentContainer) {
            this.doContentAttach()
            attachChildren()
        }
        doAfterAttach()
        layout()
    }

    private fun attachShallow() {
        if (this.isAttached) {
            Log2.warn("LandscapePart.attachShallow(), second call")
            return
        }
        // Set before attachDob, so doAttachDob and doAttach already see the part as attached.
        this.isAttached = true
        attachDob()
        doAttach()
        // opened() goes to every child, attached or not, once this part has been opened.
        for (part in this.children) {
            if (this.wasOpened) {
                part.opened()
            }
        }
    }

    private fun attachDob() {
        if (this.dob != null) {
            Log2.warn("LandscapePart.attachDob(), sprite is already attached")
            return
        }
        doAttachDob()
        // Only the first attach creates the texture object; later attaches keep the existing one.
        if (this.isRenderedToTexture && this.screenTextureObject == null) {
            val textureObject = ScreenTextureObject()
            textureObject.name = "screenTextureObject inside LandscapePart, name=$name"
            textureObject.setScale(this.renderedTextureScale)
            textureObject.setContent(this.dob)
            val c = checkNotNull(this.parent?.getContainer())
            c.addChildAt(textureObject, 0)
            this.screenTextureObject = textureObject
        }
    }

    protected open fun doAttach() {
    }

    protected open fun doAfterAttach() {
    }

    private fun startShallow() {
        if (this.isStarted) {
            Log2.warn("LandscapePart.startShallow(), second time call")
            return
        }
        // doStart runs before the flag is set, so it still sees isStarted as false.
        doStart()
        this.isStarted = true
    }

    private fun hideStageDob() {
        // Uses the full path, including any "/" part, against the parent's container; does nothing
        // when there is no path or no match.
        val path = this.path ?: return
        val b = DisplayUtils.findChildByPath(checkNotNull(parent).getContainer(), path)
        if (b != null) b.setVisible(false)
    }

    /**
     * Returns this part's own task when no child yields one; otherwise returns a CompositeTask
     * holding this part's task first and then each child's result. For example, with no task here
     * and two children each with a task, the result is a composite of those two. A single child
     * task is still wrapped.
     */
    fun requestCompositePreloadTask(): Task? {
        var result = preloadTask
        var c: CompositeTask? = null
        val size = children.size
        for (i in 0 until size) {
            val t = children[i].requestCompositePreloadTask()
            if (t != null) {
                if (c == null) {
                    c = CompositeTask()
                    c.setName("LandscapePart.requestCompositePreloadTask(), c, LandscapePart=$this")
                    result?.let { c.add(it) }
                    result = c
                }
                c.add(t)
            }
        }
        return result
    }

    /**
     * Override to implement attaching your dob.
     */
    protected open fun doAttachDob() {
        // Parts without a path bind no dob.
        val path = this.path ?: return
        var c: DisplayContainer = checkNotNull(parent?.getContainer())
        var s = path
        if (path.indexOf("/") != -1) {
            s = path.substring(path.indexOf("/") + 1)
            val parentDob = path.substring(0, path.indexOf("/"))
            val b = DisplayUtils.findChildByPath(c, parentDob)
            if (b is DisplayContainer) {
                c = b
            } else {
                Log2.warn("LandscapePart.doAttachDob(), parent is not container")
                return
            }
        }
        // The rest of the path is looked up by name only among the direct children of c.
        var dob: DisplayObject? = c.getChildByNameOrNull(s)
        isEmpty = dob == null
        val view = viewOrNull
        // Falls back to 1 pixel per meter when there is no view or projector, so pseudoZ then
        // equals distance.
        val pixelsPerMeter: Float = if (view != null && view.hasProjector) view.projector.pixelsPerMeter else 1f
        if (dob != null) {
            val containerDob = dob is DisplayContainer

            if (!containerDob && this.wantContainer) {
                val container = DisplayContainer()
                container.x = dob.x
                container.y = dob.y
                container.name = dob.name
                if (containerDob)
                    container.isInteractive = dob.isInteractive

                // The wrapper goes at the index the original object had, and the original gets the
                // name "content" at position 0,0 inside it.
                val index = c.children.indexOf(dob)
                dob.x = 0f
                dob.y = 0f
                dob.name = "content"
                container.addChild(dob)
                c.addChildAt(container, index)
                dob = container
            }

            // Recomputed after any wrapping, so a wrapper holding the found object is not empty.
            isEmpty = dob is DisplayContainer && dob !is Sprite && dob.children.size == 0
            dob.setVisible(true)
            if (!this.distance.isNaN()) dob.setPseudoZ(this.distance * pixelsPerMeter)
            this.dob = dob
        } else {
            // No stage object matched: reuse or create one, which doCreateDob must return
            // non-null.
            dob = this.createdDob
            if (dob == null) {
                dob = checkNotNull(this.doCreateDob())
                this.createdDob = dob
            }
            if (!this.distance .isNaN()) {
                dob.setPseudoZ(this.distance * pixelsPerMeter)
            }
            this.dob = dob
            if (!this.distance .isNaN()) {
                dob.setPseudoZ(this.distance * pixelsPerMeter)
            }
            if (view != null) {
                val vectorScale = view.getVectorScale()
                if (!this.vectorX.isNaN()) {
                    dob.x = this.vectorX * vectorScale
                }
                if (!this.vectorY.isNaN()) {
                    dob.y = this.vectorY * vectorScale
                }
            }
            dob.name = s
            if (this.anchor == null) {
                c.addChild(dob)
            } else if (this.anchor == Companion.ANCHOR_FIRST) {
                c.addChildAt(dob, 0)
            } else {
                // we assume anchor to be on the stage
                val d = c.getChildByNameOrNull(this.anchor)
                // Default is index size-1 when the anchor is missing or not among c's children.
                var i = c.children.size - 1
                if (d == null) {
                    Log2.warn("LandscapePart.doAttachDob(), anchor not found, myPath=" + path + ", myAnchor=" + this.anchor)
                } else {
                    i = c.children.indexOf(d)
                    if (i == -1) {
                        Log2.warn("LandscapePart, anchorIndex = -1, myPath=" + path + ", myAnchor=" + this.anchor)
                        i = c.children.size - 1
                    }
                }
                c.addChildAt(dob, i)
            }
        }
        // Recorded after positioning, so the initial location includes the vector placement.
        this.setInitialLocation(dob.x, dob.y)
        val attachedDob = this.dob
        checkNotNull(attachedDob)
        this.initialHeight = DisplayUtils.getHeight(attachedDob)
    }

    /**
     * Default dob is an empty container, which lets children attach into it.
     */
    protected open fun doCreateDob(): DisplayObject? {
        return DisplayContainer()
    }

    /**
     * Override to add preload task.
     */
    protected open fun doCreatePreloadTask(): Task? {
        return null
    }

    /**
     * Override to respond to the day/night change
     */
    protected open fun doHalfDayTick() {
    }

    /**
     * Detaches all.
     */
    open fun detach() {
        // Order matters: the flag is cleared, children detach first, then onDetach fires, doDetach
        // runs and the dob is released last.
        if (!isAttached) {
            Log2.warn("LandscapePart.detach(), part is not attached")
            return
        }
        this.isAttached = false
        this.detachChildren()

        this.onDetach.dispatch(null)

        this.doDetach()
        if (this.dob != null) this.detachDob()
    }

    /**
     * Override to implement detaching logic.
     */
    protected open fun doDetach() {
    }

    /**
     * Removes only a dob this part created; an object found on stage stays in the stage tree.
     */
    protected open fun doDetachDob() {
        if (this.createdDob != null) {
            val parent = this.createdDob!!.parent
            if (parent != null) {
                parent.removeChild(this.createdDob!!)
            }
        }
    }

    /**
     * Restores the recorded position, so the next attach reads coordinates without the parallax
     * shift.
     */
    private fun detachDob() {
        val dob = this.dob
        checkNotNull(dob)

        this.doDetachDob()
        val location = this.initialLocation
        if (location != null) {
            dob.x = location.x
            dob.y = location.y
        }
        this.dob = null
    }

    protected open fun doDispose() {
    }

    /**
     * Detaches, disposes all children, runs doDispose, then leaves the parent's list.
     */
    open fun dispose() {
        if (this.isAttached) {
            this.detach()
        }
        this.removeAll()
        doDispose()
        if (this.parent != null) {
            this.parent!!.remove(this)
            this.parent = null
        }
        this.isDisposed = true
    }

    /**
     * Invisible children are not attached; their stage objects are hidden instead.
     */
    protected fun attachChildren() {
        val size = this.children.size
        if (size > 0){
            for (i in 0 until size) {
                val part = this.children[i]
                if (part.visible) {
                    if (!part.isAttached) {
                        part.attach()
                    }
                } else {
                    part.hideStageDob()
                }
            }
        }
    }

    /**
     * Iterates over a copy of the list, so children added or removed by detach hooks during the
     * loop do not shift the indices.
     */
    protected fun detachChildren() {
        val size = children.size
        val detachList = ArrayList<LandscapePart>(size)
        for (i in 0 until size) {
            val child = children[i]
            detachList.add(child)
        }
        for (i in 0 until size) {
            val child = detachList[i]
            if (child.isAttached) {
                child.detach()
            }
        }
    }

    protected open fun doContentAttach() {

    }

    protected open fun doContentDetach() {

    }

    /**
     * Does nothing before start; otherwise lays out this part, then its attached and visible
     * children.
     */
    fun layout() {
        if (!this.isStarted) {
            return
        }
        this.doLayout()
        val size = this.children.size
        if (size > 0){
            for (i in 0 until size) {
                val part = this.children[i]
                if (part.isAttached && part.visible) {
                    part.layout()
                }
            }
        }
    }

    /**
     * Override to implement object layout on stage.
     */
    protected open fun doLayout() {
    }

    open fun reflectParallax() {
        doReflectParallax()
    }

    /**
     * Override to reflect changing parallax.
     */
    protected open fun doReflectParallax() {
        // Shifts the dob by the view's projection at the inherited parallax distance: x = initial
        // x + shift x, and y uses the myYParallaxDistance shift when that is set.
        val dob = this.dob ?: return
        val d = this.requestDobParallaxDistance()
        val view = this.view
        val o = view.projectShiftAtDistance(d)

        val initialLocation = this.initialLocation
        if (initialLocation == null) {
            dob.x = o.x
            dob.y = o.y
        } else {
            dob.x = initialLocation.x + o.x
            var o1 = o
            var baseY = o.y
            var distance: Float
            if (!this.myYParallaxDistance.isNaN()) {
                distance = this.myYParallaxDistance
                o1 = view.projectShiftAtDistance(distance)
            }
            dob.y = initialLocation.y + o1.y
            baseY = o1.y
            if (!this.nearParallaxDistance.isNaN()) {
                distance = this.nearParallaxDistance
                o1 = view.projectShiftAtDistance(distance)
                val y2 = o1.y - baseY + this.initialHeight
                val sy = y2 / this.initialHeight
                dob.setScaleY(sy)
            }
        }
    }

    /**
     * Reuses one Offset object across attaches.
     */
    private fun setInitialLocation(x1: Float, y1: Float) {
        var result = this.initialLocation
        if (result == null) {
            result = Offset(x1, y1)
            this.initialLocation = result
        }
        result.x = x1
        result.y = y1
    }

    /**
     * The hook runs first, then attached children are opened; wasOpened makes later attaches open
     * their children too.
     */
    fun opened() {
        this.doOpened()
        for (part in this.children) {
            if (part.isAttached) {
                part.opened()
            }
        }
        this.wasOpened = true
    }

    protected open fun doOpened() {
    }

    /**
     * Switching to a new container detaches the children from the old one; they are reattached
     * only while attached.
     */
    fun setContainer(ob: DisplayContainer) {
        // Passing the same instance does nothing.
        val customContainer = this.customContainer
        if (customContainer === ob) {
            return
        }
        if (customContainer != null) {
            detachChildren()
            doContentDetach()
        }
        this.customContainer = ob
        if (this.isAttached) {
            doContentAttach()
            attachChildren()
        }
    }

    protected fun setDistanceColorTransform(ob: DisplayObject?, distance: Float) {
        // A null object is reported to Diagnostics and skipped rather than thrown.
        if (ob == null) {
            Diagnostics.reportException(IllegalArgumentException("ob is null"))
            return
        }
        setDistanceColorTransform(ob, distance, "ground")
    }

    protected fun setDistanceColorTransform(ob: DisplayObject, distance: Float, partName: String?) {
        val t = ob.requestColorTransform()
        LandscapeContext.applyColorTransform(this.context, t, distance, partName)
        ob.applyColorTransform()
    }

    /**
     * doPlay always runs on this part; the call passes only to children that are attached.
     */
    open fun setPlay(value: Boolean) {
        doPlay(value)
        val size = this.children.size
        if (size > 0){
            for (i in 0 until size) {
                val part = this.children[i]
                if (part.isAttached) {
                    part.setPlay(value)
                }
            }
        }
    }

    protected open fun doPlay(value: Boolean) {
    }

    fun remove(child: LandscapePart) {
        // Ignores parts that are not children of this one, and detaches a child before unlinking
        // it.
        if (child.parent != this) return
        if (child.isAttached) {
            child.detach()
        }

        val index = children.indexOf(child)
        if (index != -1) {
            children.removeAt(index)
        } else {
            Log2.warn("LandscapePart.remove(), child not found in parent array.")
        }
        child.parent = null
    }

    fun removeAll() {
        // Disposing a child removes it from this list through remove, so index 0 moves to the next
        // child; the counter stops the loop after 1000 passes.
        var x = 1000
        while (this.children.size != 0) {
            children[0].dispose()
            x--
            if (x < 0) {
                Log2.warn("infinite loop in LandscapePart")
                break
            }
        }
        this.children = ArrayList()
    }

    open fun getVectorScale(): Float {
        return this.view.getVectorScale()
    }

    /**
     * Walks up until a part has a custom container; throws at a root that has none, since it has
     * no parent.
     */
    open fun getHasCustomContainer(): Boolean {
        return if (this.customContainer != null) {
            true
        } else {
            if (!checkNotNull(this.parent).getHasCustomContainer()) {
                return false
            }
            true
        }
    }

    /**
     * The root always gets NaN. Otherwise the value is the first non-NaN parallaxDistance found
     * going up from this part to the root, e.g. NaN here, NaN in the parent and 300 in the
     * grandparent give 300; the result is cached until deepResetDobParallaxDistance.
     */
    protected fun requestDobParallaxDistance(): Float {
        if (isDobParallaxDistanceValid) return dobParallaxDistance
        val root = this.landscape.rootPart
        if (this == root) return Float.NaN
        var r = parallaxDistance
        var p = this
        while (r.isNaN() && p != root) {
            p = checkNotNull(p.parent)
            r = p.parallaxDistance
        }
        dobParallaxDistance = r
        isDobParallaxDistanceValid = true
        return r
    }

    /**
     * True when any descendant has a non-NaN parallaxDistance; the result is cached after the
     * first call.
     */
    fun isParallaxSetInDescendant(): Boolean {
        if (this.isParallaxSetInDescendantValid) {
            return this.myIsParallaxSetInDescendant
        }
        var r = false
        val n = this.children.size
        if (n > 0){
            for (i in 0 until n) {
                val p = this.children[i]
                r = !p.parallaxDistance.isNaN() || p.isParallaxSetInDescendant()
                if (r) {
                    break
                }
            }
        }
        this.myIsParallaxSetInDescendant = r
        this.isParallaxSetInDescendantValid = true
        return r
    }

    /**
     * Skips unattached parts and their whole subtree.
     */
    fun landscapeContextChange(delta: ContextDelta) {
        if (!this.isAttached) {
            return
        }
        this.doLandscapeContextChange(delta)
        val size = this.children.size
        for (i in 0 until size) {
            this.children[i].landscapeContextChange(delta)
        }
    }

    override fun toString(): String {
        return if (this.name != null) super.toString() + ", name=" + this.name else super.toString()
    }

    protected open fun doLandscapeContextChange(delta: ContextDelta) {
    }

    companion object {
        const val ANCHOR_FIRST = "#first"
        const val WRAPPED_CONTENT_NAME = "content"

        /**
         * Descends only into children that inherit (own value NaN) and hold a valid cache;
         * children with their own value keep their cache.
         */
        private fun deepResetDobParallaxDistance(part: LandscapePart) {
            part.dobParallaxDistance = Float.NaN
            part.isDobParallaxDistanceValid = false
            val children = part.children
            val n = children.size
            for (i in 0 until n) {
                val p = children[i]
                if (p.parallaxDistance.isNaN() && p.isDobParallaxDistanceValid) {
                    deepResetDobParallaxDistance(p)
                }
            }
        }
    }

    constructor(p: String?) : this(null, p, null)
    constructor(p: String?, anchor: String?) : this(null, p, anchor)
    /**
     * The landscape is optional here; when given, it is cast to Landscape, otherwise init copies
     * it from the parent.
     */
    constructor(landscape: MpLandscape?, p: String?, anchor: String?) {
        if (landscape != null) {
            this.landscape = landscape as Landscape
        }
        this.path = p
        this.anchor = anchor
    }

    constructor(landscape: MpLandscape?, p: String?) : this(landscape, p, null)
    constructor() : this(null, null, null)
}
