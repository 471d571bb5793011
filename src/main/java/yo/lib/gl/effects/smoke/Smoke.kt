/*
 * Animates a smoke plume as a set of pooled puff sprites driven by a repeating timer. Each timer
 * tick advances a simulated clock by the timer delay, optionally fades the whole plume in or out,
 * eases the current wind toward its target, then ticks every live puff and spawns new ones at
 * random intervals. The wind speed configures a DynamicWindSpeedGenerator, whose changing value is
 * converted into windDx for the puffs. Finished puffs go into a pool and are reused rather than
 * recreated. populate() replays the simulation in advance so the plume appears already developed.
 */
package yo.lib.gl.effects.smoke

import rs.lib.mp.Log2
import rs.lib.mp.FloatRange
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.Point
import rs.lib.mp.display.Sprite
import rs.lib.mp.display.SubTexture
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.RandomUtil
import rs.lib.mp.time.RepeatTimer
import yo.lib.gl.stage.util.DynamicWindSpeedGenerator
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Subclasses hook doUpdate(), which runs before live puffs are notified of a parameter change;
 * when puffContainer is null, puff sprites are added to this container itself.
 */
abstract class Smoke(private val puffSubTextures: Array<SubTexture>, private val puffContainer: DisplayContainer? = null) : DisplayContainer() {
    private var currentMs: Long = 0
    @JvmField
    var emitterDx = 0f
    @JvmField
    var emitterDy = 0f

    var windSpeed = 0f
        set(windSpeed) {
            // NaN is logged and ignored, so it never reaches the wind generator.
            if (windSpeed.isNaN()) {
                Log2.log("Smoke.setWindSpeed(), windSpeed instanceof Float.NaN")
                return
            }
            if (this.windSpeed == windSpeed) return
            field = windSpeed
            // Without smoothing the current speed jumps straight to the target; with smoothing,
            // tickSmoothWind walks it there step by step.
            if (currentWindSpeed != windSpeed && !smoothWind) {
                currentWindSpeed = windSpeed
            }
            // The generator is rebuilt around currentWindSpeed, not the new target, so smoothing
            // starts from the wind already in effect.
            updateWindGenerator(currentWindSpeed)
            update()
        }

    var generating = true
    /**
     * Horizontal puff movement caused by the wind
     */
    @JvmField
    var windDx = 0f
    private val myPuffs: MutableList<Puff> = ArrayList()
    private val myPuffPool: MutableList<Puff> = ArrayList()
    /**
     * -1 means a puff is spawned on the very next tick.
     */
    private var myNextPuffMs: Long = 0
    @JvmField
    var spawnIntervalRange: FloatRange = FloatRange(100.0f, 400.0f)

    /**
     * Smoke generation cycle, start state
     */
    @JvmField
    var startAlpha = 0.2f
    @JvmField
    var topAlpha = 1.0f
    @JvmField
    var topAlphaPhaseMs = 500L
    @JvmField
    var fadeAlphaPhaseMs = 1000L
    @JvmField
    var alphaSpeed = 0.05f

    @JvmField
    var startScaleRange: FloatRange = FloatRange(0.1f, 0.15f)
    @JvmField
    var scaleSpeed = 0.1f
    @JvmField
    var spreadRadius = 1f
    @JvmField
    var rotationEnabled = true

    private var smoothWind = false

    @JvmField
    protected var currentWindSpeed = 0f

    /**
     * Smoke parameters that are used to fine tune what wind does.
     * The wind is represented by a value from -5 to 5.
     * Simulation defines, how wind interpolates to smoke windDx movement.
     */
    @JvmField
    var windPuffFactor = 0.34f

    var temperature: Float = 0f
        set(myTemperature) {
            field = myTemperature
            update()
        }

    /**
     * Smoke parameters end
     */
    @JvmField
    protected var tickTimer = RepeatTimer((Log2.speedFactor * 66.666664f).toLong())
    private var visibilityAlpha = 0f
    /**
     * NaN means no fade is running, so motionTick skips tickVisibilityAlpha; populate and
     * smoothStart set it.
     */
    private var visibilityAlphaStep = Float.NaN
    @JvmField
    var tempPoint = Point()
    private val motionTick: EventListener<Event> = EventListener { event -> motionTick() }

    private fun computeSaturationTimeMs(): Long {
        // With defaults, update sets startAlpha to 0.05, so (1 - 0.05) / 0.05 = 19 s of alpha
        // climb, plus 1000 ms of fade, gives 20000 ms.
        return ((fadeAlphaPhaseMs + (topAlpha - startAlpha) / alphaSpeed * 1000).toLong())
    }

    private fun disposePuffs() {
        var i = 0
        val n = myPuffs.size
        while (i < n) {
            myPuffs[i].dispose()
            i++
        }
        myPuffs.clear()
    }

    private fun motionTick() {
        if (currentMs == -1L) {
            Log2.log("motionTick(), myCurrentMs instanceof undefined")
        }
        // The clock advances by the timer delay rather than wall time, so puffs move the same
        // amount per tick.
        currentMs += tickTimer.delay
        // A fade-out that reaches zero stops playback and skips the rest of this tick.
        if (!visibilityAlphaStep.isNaN()) {
            if (tickVisibilityAlpha()) {
                return
            }
        }
        if (smoothWind) {
            tickSmoothWind()
        }
        tickPuffs(currentMs)
    }

    private fun onGeneratorWindSpeedChange(value: Any?) {
        reflectGeneratorWindSpeed()
    }

    private fun reflectGeneratorWindSpeed() {
        val dws = windGenerator.value

        // Squaring while keeping the sign makes drift grow quadratically: a generator value of -3
        // gives -3 * 3 * 0.34 = -3.06.
        windDx = dws * abs(dws).toFloat() * windPuffFactor
    }

    private fun requestPuff(): Puff {
        // A pooled puff keeps its sprite already in the container, so only its finished flag is
        // reset.
        if (myPuffPool.size != 0) {
            val puff = myPuffPool.removeAt(myPuffPool.size - 1)
            puff.finished = false
            return puff
        }
        val subTexture: SubTexture = puffSubTextures[RandomUtil.randomInt(0, puffSubTextures.size - 1)]
        val puffSprite = Sprite(subTexture)
        // Centring the pivot makes scaling and rotation happen around the sprite's middle.
        puffSprite.setPivotX(puffSprite.width / 2)
        puffSprite.setPivotY(puffSprite.height / 2)
        val puff = Puff(puffSprite, this)
        val container: DisplayContainer = puffContainer ?: this
        container.addChild(puffSprite)
        return puff
    }

    private fun spawnPuff(currentMs: Long = -1) {
        // -1 falls back to wall-clock time.
        val myPuffSpawnMs: Long = if (currentMs == -1L) {
            // default value
            System.currentTimeMillis()
        } else {
            currentMs
        }
        val puff = requestPuff()
        myPuffs.add(puff)
        puff.start(myPuffSpawnMs)
    }

    private fun tickPuffs(ms: Long) {
        var puffCount = myPuffs.size
        var i = 0
        // Removing a finished puff shrinks the live range; i stays, so the puff that slides into
        // slot i is ticked on this pass too.
        while (i < puffCount) {
            // Each live puff advances to the given simulated time.
            val puff = myPuffs[i]
            puff.motionTick(ms)
            if (puff.finished) {
                myPuffs.removeAt(i)
                myPuffPool.add(puff)
                puffCount -= 1
                continue
            }
            i += 1
        }
        // At most one puff spawns per tick; the next spawn is scheduled at ms plus a random value
        // from spawnIntervalRange, 100 to 400 ms by default.
        if (generating) {
            if (myNextPuffMs == -1L || myNextPuffMs <= ms) {
                myNextPuffMs = ms + spawnIntervalRange.random().toLong()
                spawnPuff(ms)
            }
        }
    }

    private fun tickSmoothWind() {
        // Ticks whose count is a multiple of 5 are skipped; on the others the speed moves by 1
        // toward the target and is clamped so it never overshoots.
        if (tickTimer.tickCount % 5 == 0.toLong()) {
            return
        }
        if (currentWindSpeed < windSpeed) {
            currentWindSpeed += SMOOTH_WIND_DELTA
            if (currentWindSpeed > windSpeed) {
                currentWindSpeed = windSpeed
            }
            updateWindGenerator(currentWindSpeed)
        } else {
            currentWindSpeed -= SMOOTH_WIND_DELTA
            if (currentWindSpeed < windSpeed) {
                currentWindSpeed = windSpeed
            }
            updateWindGenerator(currentWindSpeed)
        }
        update()
    }

    private fun tickVisibilityAlpha(): Boolean {
        // Above 1, alpha is clamped and the step is set to 0, which ends a fade-in while keeping
        // it non-NaN; at or below 0, playback stops and true tells the caller to skip the tick.
        var vt = visibilityAlpha + visibilityAlphaStep
        visibilityAlpha = vt
        if (vt > 1) {
            vt = 1f
            visibilityAlpha = vt
            visibilityAlphaStep = 0f
        } else if (vt <= 0) {
            setPlay(false)
            return true
        }
        setAlpha(vt)
        return false
    }

    private fun update() {
        doUpdate()
        // Puffs start at 5 % of the top alpha (rounding this to a whole number made it 0).
        this.startAlpha = 5.0e-2f * topAlpha
        if (currentMs == -1L) {
            Log2.log("updatePuffs(), currentMs instanceof undefined")
        }
        var i = 0
        val n = myPuffs.size
        while (i < n) {
            val puff = myPuffs[i]
            // Each live puff re-reads the smoke parameters at the current simulated time.
            puff.onSmokeChange(currentMs)
            i += 1
        }
    }

    private val windGenerator = DynamicWindSpeedGenerator()

    private fun updateWindGenerator(windSpeed: Float) {
        val sws = Math.abs(windSpeed)
        // Radius shrinks linearly from 2 in calm air to 0 at speed 5; spread is |(5 + speed) / 2|,
        // so it is 0 at -5, 2.5 at 0 and 5 at 5.
        val radius = MathUtil.map(sws, 0.0f, 5.0f, 2.0f, 0.0f)
        val spread = Math.abs((5 + windSpeed) / 2)
        val functor = DynamicWindSpeedGenerator.SimpleInterpolationFunctor(spread / 4, spread)
        windGenerator.setBaseValue(windSpeed)
        windGenerator.setRadius(radius)
        windGenerator.setInterpolationFunctor(functor)
        // windDx is refreshed immediately instead of waiting for the generator's next change
        // event.
        reflectGeneratorWindSpeed()
    }

    fun clearPuffs() {
        var i = 0
        val n = myPuffs.size
        while (i < n) {
            val puff = myPuffs[i]
            // Unlike disposePuffs, this keeps each puff and its sprite in the pool for reuse.
            puff.finish()
            myPuffPool.add(puff)
            i += 1
        }
        myPuffs.clear()
    }

    override fun doBeforeChildrenDispose() {
        disposePuffs()
        tickTimer.dispose()
        tickTimer.onTick.remove(motionTick)
        windGenerator.onChange.remove(::onGeneratorWindSpeedChange)
        windGenerator.dispose()
    }

    protected open fun doUpdate() {}

    val generatorWindSpeed: Float
        get() = windGenerator.value

    val play: Boolean
        get() = tickTimer.isRunning

    fun setPlay(value: Boolean) {
        // When resuming while generating, a puff spawns at once at the current simulated time.
        if (tickTimer.isRunning == value) return
        tickTimer.isRunning = value
        windGenerator.setPlay(value)
        if (value) {
            if (generating) {
                spawnPuff(currentMs)
            }
        }
    }

    val tickDelay: Float
        get() = tickTimer.delay.toFloat()

    val ticksPerSecond: Float
        get() = 1000 / tickDelay

    /**
     * Fully shows the plume, then replays the saturation time in tick-sized steps, starting at
     * currentMs minus that time, so each puff ages as if the smoke had already been running;
     * currentMs itself is not advanced.
     */
    fun populate() {
        clearPuffs()
        currentWindSpeed = windSpeed
        visibilityAlpha = 1f
        visibilityAlphaStep = 0.0f
        myNextPuffMs = -1
        update()
        val totalMs = computeSaturationTimeMs()
        val tickDelay = tickTimer.delay
        var n = (totalMs.toFloat() / tickDelay).roundToInt()
        var puffMs = currentMs - totalMs
        val MAX_N = 200
        // Counts above MAX_N are capped to it.
        if (n > MAX_N) {
            // With defaults, 20000 / 66 rounds to 303 ticks, which is capped to 200, so the replay
            // ends 13200 ms after its start, about 6800 ms before currentMs.
            n = MAX_N
            Log2.log("Smoke.populate(), too many ticks, n=$MAX_N")
        }
        var i = 0
        if (n > i) {
            do {
                tickPuffs((puffMs + tickDelay).also { puffMs = it })
                i += 1
            } while (i < n)
        }
        if (myPuffs.size > 50) {
            Log2.log("Smoke.populate(), too many puffs, n=${myPuffs.size}")
        }
    }

    fun resolvePuffContainer(): DisplayContainer {
        return puffContainer ?: this
    }

    fun smoothStart() {
        setPlay(true)
        // The step makes the fade-in last the saturation time. With delay divided by speedFactor
        // at about 66 ms, that is 1 / (20000 / 66), or about 0.0033 per tick, starting from the
        // current visibility.
        visibilityAlphaStep = 1.0f / (computeSaturationTimeMs().toFloat() / (tickDelay / Log2.speedFactor))
    }

    fun smoothStop() {
        if (!play) return
        // At 0.005 per tick, fading from full alpha takes 200 ticks, about 13 s at 66 ms per tick.
        visibilityAlphaStep = -0.005f
    }

    companion object {
        private const val SMOOTH_WIND_DELTA = 1f
        private const val VISIBILITY_DELTA = 0.005f
    }

    init {
        tickTimer.onTick.add(motionTick)
        // The generator is polled at 5 fps, and each of its changes recomputes windDx.
        windGenerator.setFps(5f)
        windGenerator.onChange.add(::onGeneratorWindSpeedChange)
        currentMs = System.currentTimeMillis()
        update()
    }
}
