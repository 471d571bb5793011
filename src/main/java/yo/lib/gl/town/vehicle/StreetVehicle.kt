/*
 * Represents one vehicle on a street. It places its display object on a lane, moves it along x
 * with turning wheels and easing speed, tints its parts for the current light, and plays honk and
 * tap sounds. setStreetLocation registers the vehicle with both streetLife and the lane's street,
 * and doDispose removes it from the street again. The tick helpers move the vehicle until it
 * passes a border, where tickMotion calls exited(). Speeds, widths and light offsets are all
 * multiplied by the view's vector scale, and some of them also by symbolScale.
 */
package yo.lib.gl.town.vehicle

import app.sound.SoundLoop
import rs.lib.mp.Config
import rs.lib.mp.DirectionUtil
import rs.lib.mp.FloatRange
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayUtils
import rs.lib.mp.display.Point
import rs.lib.mp.math.RandomUtil
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation
import kotlin.math.abs

/**
 * The content is built from symbolName by the actors object of streetLife. symbolScale multiplies
 * the vector scale only for headlight positions, the ground light point and the identity width.
 */
open class StreetVehicle(@JvmField val streetLife: StreetLife, symbolName: String, private val symbolScale: Float = 1.0f) :
    Vehicle(streetLife.getView(), streetLife.getActorsAlroVio().buildDisplayObject(symbolName) as DisplayObject, symbolScale) {

    /**
     * Stays null until the first setStreetLocation and is cleared again in doDispose;
     * setStreetLocation reads it to decide whether the vehicle must first be unregistered.
     */
    @JvmField
    var lane: StreetLane? = null

    private var engineSoundLoop: SoundLoop? = null
    /**
     * Refreshed on each doUpdateLight from the landscape light, and decides whether the headlight
     * and the ground light mask are visible.
     */
    @JvmField
    protected var isDark = false
    /**
     * When this is null, honk without a name returns silently.
     */
    @JvmField
    var honkSoundNames: Array<String>? = null
    /**
     * When this is null, tapSound passes a null name, so honk falls back to honkSoundNames.
     */
    @JvmField
    var tapSoundNames: Array<String>? = null
    private var groundLightMask: DisplayObject? = null
    private var groundLightPoint: Point? = null
    /**
     * Starts as the computed width of the content; boundsWidth multiplies it by abs(scaleX), so a
     * mirrored vehicle still reports a positive width.
     */
    private var identityWidth = Float.NaN
    @JvmField
    var color1 = -1
    @JvmField
    var color2 = -1
    private var headLightMc: DisplayObject? = null
    @JvmField
    protected var preferredAcceleration = Float.NaN
    /**
     * Scratch transform that each colour layer overwrites before assigning it.
     */
    @JvmField
    protected var v = ColorUtils.createTransform()
    @JvmField
    protected var light = ColorUtils.createTransform()
    @JvmField
    protected var airLight = ColorUtils.createTransform()
    /**
     * Both layoutGroundLight conversions write into this point in place.
     */
    private var tempPoint = Point()
    val speedRange: FloatRange

    private var body: DisplayObject?
    private var front: DisplayObject?
    private var back: DisplayObject?
    private var colorLayer1: DisplayObject?
    private var colorLayer2: DisplayObject?

    protected fun setSpeedRange(min: Float, max: Float) {
        // Stored in vector-scaled units, so min 0.08 at a vector scale of 2 becomes 0.16.
        val vectorScale = landscapeView.getVectorScale()
        speedRange.set(min * vectorScale, max * vectorScale)
    }

    fun setStreetLocation(loc: StreetLocation) {
        val lane = loc.lane
        val x = loc.x
        val anchor = loc.anchor
        var z = loc.z

        // Re-placing the vehicle on the lane it already uses does nothing, even if x, z or anchor
        // differ.
        if (this.lane === lane) return
        // A vehicle moving to another lane is first removed from the street life and its old
        // street before being re-added below, keeping one registration per vehicle.
        val oldLane = this.lane
        if (oldLane != null) {
            streetLife.removeActor(this)
            oldLane.street.remove(this)
        }
        this.lane = lane
        // A preferred speed that is already set survives lane changes; a new one is drawn only
        // while it is still NaN.
        if (preferredVx.isNaN()) {
            preferredVx = RandomUtil.randomFloat(speedRange)
        }
        val random = Math.random().toFloat()
        // A NaN z becomes a random depth inside the lane, so z1 10, z2 20 and random 0.25 give
        // 12.5.
        if (z.isNaN()) {
            val a = lane.z1
            val b = lane.z2
            z = a + (b - a) * random
        }
        setWorldZ(z)
        var direction = lane.direction
        if (!Config.ignoreTrafficSide && !Config.keepLaneDirection && streetLife.countryTrafficSide == 1) {
            // reverse direction for the country's traffic side
            direction = DirectionUtil.reverse(direction)
        }
        setDirection(direction)
        var toX = x
        // Anchor 1 with direction 2 starts at the left border, any other case of anchor 1 or 2
        // starts at the right border, and every other anchor keeps loc.x.
        if (anchor == 1 || anchor == 2) {
            toX = if (anchor == 1 && direction == 2) {
                getLeftBorderX()
            } else {
                getRightBorderX()
            }
        }
        // The base hook returns x unchanged, so subclasses may move the start to a free spot.
        setScreenX(doFindVacantX(toX))
        // The ground light is laid out only after the screen x is set, and doUpdateLight runs last
        // because it reads the world z set above.
        layoutGroundLight()
        streetLife.addActor(this)
        lane.street.add(this)
        doUpdateLight()
    }

    protected open fun doFindVacantX(x: Float): Float {
        return x
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The wheels are read once the vehicle has joined the stage.
        readWheels(container)
    }

    /**
     * Adds the ground light offset to the headlight position in vehicle space, converts the sum to
     * global space and then into the mask parent's space. It returns early if the headlight, the
     * point or the mask is missing, and throws if the mask has no parent.
     */
    private fun layoutGroundLight() {
        val headLightMc = this.headLightMc ?: return
        val groundLightPoint = this.groundLightPoint ?: return
        val groundLightMask = this.groundLightMask ?: return
        val p = tempPoint
        p.x = headLightMc.x + groundLightPoint.x
        p.y = headLightMc.y + groundLightPoint.y
        val globalPoint = localToGlobal(p, p)
        val parent = groundLightMask.parent ?: throw IllegalStateException("Required value was null.")
        val localPoint = parent.globalToLocal(globalPoint, globalPoint)
        groundLightMask.x = localPoint.x
        groundLightMask.y = localPoint.y
    }

    /**
     * With vx 0.1 and dt 16, dx is 1.6 and x moves by 1.6 times the direction sign. The wheel
     * rotation uses the unsigned dx.
     */
    protected fun tickMotion(dt: Float) {
        var dx = vx * dt
        var direction = getDirectionSign()
        val toX = getScreenX() + dx * direction
        setScreenX(toX)
        var da = dx * dxToAngleFactor
        getWheel1RotatedPart()?.let {
            it.rotation += da
        }
        getWheel2RotatedPart()?.let {
            it.rotation += da
        }
        layoutGroundLight()
        // Only the border the vehicle is heading toward counts, so a vehicle entering from the
        // opposite side does not exit at once.
        if ((direction > 0 && toX > rightBorderX) || (direction < 0 && toX < leftBorderX)) {
            exited()
        }
    }

    /**
     * Needs at least one car street index. The second lane is chosen with even odds, and only when
     * the street has exactly two lanes.
     */
    fun randomiseLane(): StreetLane {
        val carLanes = streetLife.carStreetIndices
        val street = streetLife.roads[carLanes[(Math.random() * streetLife.carStreetIndices.size).toInt()]] as CarStreet
        val laneIndex = if (street.lanes.size == 2 && Math.random() >= 0.5) 1 else 0
        val lane = street.lanes[laneIndex]
        return lane
    }

    @JvmOverloads
    fun randomiseLocation(left: Boolean, lane: StreetLane? = null) {
        val l = StreetLocation()
        l.lane = if (lane != null) lane else randomiseLane()
        if (left) {
            l.anchor = 1
        } else {
            l.x = (getLeftBorderX() + (getRightBorderX() - getLeftBorderX()) * Math.random()).toFloat()
        }
        setStreetLocation(l)
    }

    private fun tapSound() {
        honk(tapSoundNames?.let { RandomUtil.randomItem(it) })
    }

    /**
     * x and y are vector units, so 10 at a vector scale of 2 and a symbolScale of 0.5 becomes 10.
     * If the mask symbol is missing, groundLightMask becomes null and layoutGroundLight skips its
     * work from then on.
     */
    protected fun addHeadlight(x: Float, y: Float) {
        val vectorScale = landscapeView.getVectorScale() * symbolScale
        val mc = streetLife.getActorsAlroVio().buildDisplayObject("HeadLight") as DisplayObject
        mc.x = x * vectorScale
        mc.y = y * vectorScale
        mc.name = "head_light"
        headLightMc = mc
        addChild(mc)

        val dcMc = streetLife.getActorsAlroVio().buildDisplayObject("GroundHeadLightMask") as DisplayObject?
        if (dcMc != null) {
            dcMc.name = "ground_light_mask"
            dcMc.alpha = 0.5f
            addChild(dcMc)
        }
        groundLightMask = dcMc
    }

    protected fun honk(name: String? = null) {
        honk(name, 1.0f)
    }

    fun honk(name: String?, volume: Float) {
        // With no name and no honk sounds, nothing plays.
        val soundName = name ?: RandomUtil.randomItem(honkSoundNames ?: return)

        startSound(soundName, volume)
    }

    val boundsWidth: Float
        get() = identityWidth * abs(scaleX)

    /**
     * vector graphics X units
     */
    protected fun setVectorIdentityWidth(x: Float) {
        // For example, 40 at a vector scale of 2 and a symbolScale of 0.5 stays 40.
        identityWidth = x * (landscapeView.getVectorScale() * symbolScale)
    }

    /**
     * Moves vx toward preferredSpeed by acceleration * dt, without passing preferredSpeed.
     */
    protected fun tickSpeed(dt: Float, preferredSpeed: Float, acceleration: Float) {
        // For example, vx 0.1, a target of 0.15, acceleration 0.001 and dt 16 give dv 0.016 and a
        // new vx of 0.116. With dt 100, dv is 0.1, d is -0.05 and the product is negative, so vx
        // lands exactly on 0.15.
        if (preferredSpeed.isNaN()) return
        val vx = this.vx
        if (vx == preferredSpeed) return
        var speedSign = if (vx < preferredSpeed) 1 else -1
        val dv = acceleration * speedSign * dt
        val newVx = vx + dv
        val d = preferredSpeed - newVx
        if (d * dv > 0) {
            this.vx = newVx
        } else {
            this.vx = preferredSpeed
        }
    }


    open fun randomise() {
        if (preferredVx.isNaN()) {
            preferredVx = RandomUtil.randomFloat(speedRange)
        }
    }

    /**
     * The engine loop follows the play state and is re-activated on every change.
     */
    override var isPlay: Boolean
        get() = super.isPlay
        set(play) {
        super.isPlay = play
        val loop = engineSoundLoop
        if (loop != null) {
            loop.setPlay(play)
            loop.setActive(true)
        }
    }

    protected fun setVectorGroundLightPoint(x: Float, y: Float) {
        val scale = landscapeView.getVectorScale() * symbolScale
        // The point is created on first use and then reused for later calls.
        var p = if (groundLightPoint != null) groundLightPoint else Point().apply {
            groundLightPoint = this
        }
        p = p ?: throw IllegalStateException("Required value was null.")
        p.x = scale * x
        p.y = scale * y
    }

    protected override fun doTapSound() {
        tapSound()
    }

    /**
     * e is the vehicle's depth relative to the projector pivot. Solid parts get the plain light
     * transform, while the emissive parts, such as the rear light, the ground mask and the
     * headlight at night, get the light variant.
     */
    override fun doUpdateLight() {
        val landscapeContext = landscapeView.context
        val origin = landscapeContext.light
        isDark = origin.isDark()

        val e = getWorldZ() / landscapeView.getProjector().pivotZ

        landscapeContext.computeColorTransform(light, e)
        landscapeContext.computeColorTransform(airLight, e, "light")

        body?.colorTransform = light
        front?.colorTransform = light
        back?.colorTransform = light

        wheel1?.colorTransform = light
        wheel2?.colorTransform = light

        // Each layer takes its own colour, multiplied by the light transform.
        colorLayer1?.also {
            ColorUtils.setColor(v, color1)
            ColorUtils.multiply(v, light)
            it.colorTransform = v
        }

        colorLayer2?.also {
            ColorUtils.setColor(v, color2)
            ColorUtils.multiply(v, light)
            it.colorTransform = v
        }

        headLightMc?.apply {
            isVisible = isDark
            colorTransform = if (isDark) airLight else light
        }

        container.getChildByNameOrNull("rear_light")?.colorTransform = airLight
        container.getChildByNameOrNull("shadow")?.colorTransform = light

        groundLightMask?.apply {
            isVisible = isDark
            colorTransform = airLight
        }
    }

    /**
     * Removes the mask from whatever parent holds it, unregisters the vehicle from its street,
     * releases the engine loop and only then calls the base dispose.
     */
    public override fun doDispose() {
        val groundLightMask = this.groundLightMask
        if (groundLightMask != null) {
            groundLightMask.parent?.removeChild(groundLightMask)
            this.groundLightMask = null
        }
        val lane = lane
        if (lane != null) {
            lane.street.remove(this)
            this.lane = null
        }
        val engineSoundLoop = engineSoundLoop
        if (engineSoundLoop != null) {
            engineSoundLoop.dispose()
            this.engineSoundLoop = null
        }
        super.doDispose()
    }

    companion object {
        /**
         * Shared by every StreetVehicle, so each instance name gets a suffix that no earlier
         * instance in the process used.
         */
        private var ourInstanceCounter = 0
        protected const val DEFAULT_ACCELERATION = 1.0E-4f

        protected val DEFAULT_SPEED_RANGE = FloatRange(0.08f, 0.15f)
    }

    init {
        name = (content as DisplayObject).name + "-" + ourInstanceCounter
        ourInstanceCounter++
        identityWidth = DisplayUtils.computeWidth(content)
        vx = 0f
        setProjector(streetLife.getView().getProjector())
        setZOrderUpdateEnabled(true)

        val vectorScale = landscapeView.getVectorScale()
        // The defaults 0.08 to 0.15 become 0.16 to 0.30 at a vector scale of 2.
        speedRange = FloatRange(DEFAULT_SPEED_RANGE.min() * vectorScale, DEFAULT_SPEED_RANGE.max() * vectorScale)

        // defaults
        preferredAcceleration = DEFAULT_ACCELERATION * vectorScale
        setSoundFadeDistance((500 * vectorScale))

        // Any of these parts may be missing from the symbol; doUpdateLight skips the null ones.
        body = container.getChildByNameOrNull("body")
        front = container.getChildByNameOrNull("front")
        back = container.getChildByNameOrNull("back")
        colorLayer1 = container.getChildByNameOrNull("colorLayer")
        colorLayer2 = container.getChildByNameOrNull("colorLayer2")
    }
}
