/*
 * Draws an animated water or ice surface as one screen quad over a landscape, shading it with
 * uniforms built from the sky, the weather and a per-landscape water manifest. doInit clones the
 * manifest into the working copy, builds the parameter arrays, loads textures and shaders, and
 * then marks the layer initialized. reflectSky runs on stage add, sky change and play change; it
 * picks liquid or ice from the season, recompiling shaders on a switch, and recomputes sun, fog,
 * wind and colour values. setWindSpeed turns wind into wave, reflection and foam parameters.
 * doRender then advances time, updates the offscreen wave passes and uploads everything for the
 * draw.
 */
package yo.lib.gl.effects.water.real

import android.opengl.GLES20
import app.texture.Texture
import rs.lib.mp.display.TextureLoadTask as TextureAsset
import app.gfx.GlDisplayObject as DisplayObject
import rs.lib.mp.texture.ScreenTextureObject as ScreenTexture
import rs.lib.mp.Log2
import rs.lib.mp.gl.shader.Color
import rs.lib.mp.gl.shader.FrameBuffer
import rs.lib.mp.gl.shader.Quad
import rs.lib.mp.gl.shader.ShaderProgram
import rs.lib.mp.gl.shader.Vector2
import rs.lib.mp.gl.shader.Vector4
import rs.lib.mp.debug.Profiler
import rs.lib.mp.display.Point
import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.MouseEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.math.MathUtil
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.WaterManifest
import yo.lib.gl.stage.landscape.context.AirModel
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt
import rs.lib.mp.ContextHolder

/**
 * The layer is interactive, and touches drive the touch ripple; its size is kept separately in
 * width and height, which also size the hit rectangle.
 */
class WaterLayer(val landscapeView: LandscapeView) : DisplayObject() {
    val landscapeContext
        get() = skyModel.landscapeContext
    /**
     * Wall-clock start in milliseconds; doRender measures elapsed seconds from it, so it is reset
     * at the end of doInit.
     */
    var timeStart: Long = 0
    val skyModel
        get() = landscapeView.skyModel
    /**
     * Liquid or ice: ice if current day season is 'winter', otherwise 'liquid'.
     */
    private var state = State.UNKNOWN
    /**
     * One-pixel texture bound on unit 2 whenever the ripple normal map is missing or failed to
     * load, so the sampler always has a texture.
     */
    private lateinit var rippleDummy: Texture
    private var ripple: TextureAsset? = null
    private var foam: TextureAsset? = null
    private var iceCracks: TextureAsset? = null
    private var noise: TextureAsset? = null
    /**
     * Surface normal's LF waves.
     */
    private val geoWaves = GeometricWaves()
    /**
     * x is the low-frequency phase and y the high-frequency phase, each wrapped into [0, 1) every
     * frame.
     */
    var time = Vector2()
    /**
     * Sum of played frame deltas in seconds; it stops growing while the landscape is paused and is
     * passed to the interactive ripples.
     */
    private var globalTime = 0f
    private val quad = Quad()
    private var height = 0f
    private var width = 0f
    /**
     * Wind speed mapped by normalizeWindSpeed, capped at 1; it drives most of the wind-dependent
     * shading terms.
     */
    private var windSpeedNorm = 0f
    /**
     * Factor from getNonMetal that scales the sun highlight, and in liquid state also Fresnel and
     * opacity.
     */
    private var nonMetal = 0f
    /**
     * Shader cache indexed by state: slot 0 holds the water shader and slot 1 the ice shader; both
     * are released in doDispose.
     */
    private val shaders = arrayOfNulls<ShaderProgram>(2)
    /**
     * x and y hold the renderer size, z is view width over height and w its inverse; for a 1920 by
     * 1080 view z is about 1.778 and w 0.5625.
     */
    var resolution = Vector4(0f, 0f, 1f, 1f)
    /**
     * Only w is written by setFog, as the fog density; the colour part is written by setFogColor.
     */
    private val fogParams = Vector4(1f, 1f, 1f, 0f)
    private val sunParams = floatArrayOf(0f, 0f, 0f, 0f)
    private val sunColor = Vector4(1f)
    private var ambientColor = Vector4(1f)
    private var skyClearness = 1f
    /**
     * Ratio of the layer to the renderer: for a 200 by 200 layer on a 1000 by 500 renderer, x is
     * 0.2 and y is 1000 * 200 / (500 * 200) = 2.
     */
    private val uvRatio = Vector2()
    private lateinit var fbo: FrameBuffer
    /**
     * Id of the current touch wakepoint; it stays -1 until the first pointer-down.
     */
    private var touchID = -1
    private var lastTimeSec = 0f
    var waterMaskTexture: Texture? = null
    private val tempPoint = Point()
    private val waveFrequency = Vector2()
    private val waterColor = Vector4(1f)
    /**
     * Per-state copy of manifest. setWindSpeed writes adjusted speeds into it while reading base
     * values from manifest, so the two must stay separate objects.
     */
    private lateinit var currentManifest: WaterManifest
    var windOffset = Vector4()
    /**
     * Index 0 is units-to-meters, 1 the shiner glow radius, 2 the horizon row counted from the
     * bottom, and 3 the visibility factor from setFog.
     */
    private lateinit var fogParams2: FloatArray
    /**
     * Unit flow direction. With a FIXED flow type it is taken from the manifest in doInit and
     * setWindDirection leaves it alone.
     */
    var windDir = Vector2(1f, 0f)
    private val interactiveRain = InteractiveRipple()
    var interactiveTouch = InteractiveRipple()
    lateinit var screenTextureObject: ScreenTexture
    init {
        name = "waterLayer"
        setSize(200f, 200f)
        setInteractive(true)
    }

    /**
     * Throws if the landscape manifest has no water section, so every caller assumes water is
     * configured.
     */
    val manifest: WaterManifest
        get() = checkNotNull(landscapeView.info.manifest.water)

    /**
     * Only acts when the season-derived state changes. Each switch takes a fresh clone of manifest
     * so that ice adjustments or wind-scaled speeds from the previous state do not leak over. The
     * textures each state needs are loaded once and kept, and the sound is updated because it
     * plays only for liquid water.
     */
    private fun chooseState() {
        if (landscapeContext.day.seasonId == "winter") {
            //ice
            if (state == State.ICE) return
            state = State.ICE
            currentManifest = manifest.clone()
            currentManifest.setIceParameters()
            if (iceCracks == null) {
                iceCracks = renderer.renderController.loadTexture("assets://water/textures/ice.jpg", 44)
            }
            if (noise == null) {
                noise = renderer.renderController.loadTexture("assets://water/textures/noise.jpg", 60)
            }
        } else {
            //liquid
            if (state == State.LIQUID) return
            state = State.LIQUID
            currentManifest = manifest.clone()
            if(foam==null) {
                foam = renderer.renderController.loadTexture("assets://water/textures/foam.jpg", 44)
            }
        }

        soundController?.setPlay(isSoundPlaying())
    }

    /**
     * The order of steps matters: the projection is computed on manifest before chooseState clones
     * it, so the copy carries it. The parameter arrays must exist before setWindSpeed and setFog
     * write into them, and the framebuffer must exist before the wave passes are set up.
     * isInitialized is set last, so show flags changed earlier do not trigger recompiles.
     */
    override fun doInit() {
        val res: Texture? = waterMaskTexture
        // The mask height is scaled by its sample size to get back to full resolution; without a
        // mask the view height is used.
        val maskHeight = if (res != null) res.height * res.sampleSize else landscapeView.height
        manifest.computeProjection(maskHeight)
        chooseState()
        params = floatArrayOf(currentManifest.camY, currentManifest.angleX, 0f, currentManifest.biasY)
        params2 = floatArrayOf(currentManifest.dirZ, currentManifest.fresnelF0, currentManifest.waveHeight, currentManifest.opacity)
        params3 = floatArrayOf(currentManifest.lengthyReflections, currentManifest.smoothReflections, 0f, currentManifest.lfWaveFrequency)
        params4 = floatArrayOf(currentManifest.lfWaveChoppy, currentManifest.reflectionPercent, waveFrequency.x, waveFrequency.y)
        params5 = floatArrayOf(0f, 0f, 0f, 0f)
        // Rotation for the mat2 uniform, built from the manifest's angleX.
        rot = Vector4.createRotation(currentManifest.angleX)
        val viewWidth = landscapeView.width.toFloat()
        val viewHeight = landscapeView.height.toFloat()
        resolution.x = renderer.width2.toFloat()
        resolution.y = renderer.height2.toFloat()
        resolution.z = viewWidth / viewHeight
        resolution.w = viewHeight / viewWidth
        fogParams2 = floatArrayOf(currentManifest.unitsToMeters, 0f, 0f, 1f)
        windOffset = Vector4(0f, 0f, 0f, 0f)
        time = Vector2(0f, 0f)
        if (currentManifest.flowDirectionType == WaterManifest.FlowDirectionType.FIXED) {
            windDir = currentManifest.flowDirection
        }
        setWindSpeed(1f)
        setFog(50000f, 5f)
        // Fills one four-byte pixel for the fallback ripple texture; rewind resets the buffer
        // position so the texture reads from the start.
        val tmp = ByteBuffer.allocate(4)
        tmp.putInt(2139095039)
        tmp.rewind()
        rippleDummy = Texture(renderer.renderController, 1, 1, 4, tmp, 2)
        fbo = FrameBuffer(renderer, 256, 256)
        fbo.create()
        geoWaves.init(renderer, fbo)

        // The interactive ripple passes are set up only if the flag is on at init time; doDispose
        // checks the same flag before disposing them.
        if (showInteractiveWater) {
            interactiveRain.init(renderer, fbo, 256, false, InteractiveRipple.Type.RAIN)
            interactiveRain.damping = 0.96f
            interactiveRain.scale = 0.80f
            interactiveTouch.init(renderer, fbo, 512, true, InteractiveRipple.Type.TOUCH)
            interactiveTouch.damping = 0.99f
            interactiveTouch.speed = 0.50f
            interactiveTouch.scale = 0.10f
            // The touch ripple's offset is computed against this layer and later sent as the w of
            // the touch uniform.
            interactiveTouch.offset = interactiveTouch.getBestTextureOffset(this)
        }
        recompileShaders()
        reflectSky()
        Profiler.mark("WaterLayer.doInit()")
        timeStart = System.currentTimeMillis()
        lastTimeSec = 0.0f

        isInitialized = true
    }


    /**
     * Sound object if enabled.
     */
    var soundController: OceanSoundController? = null
        set(soundController) {
            field = soundController
            soundController?.setPlay(isSoundPlaying() && stage != null)
        }

    /**
     * Non-short-circuit and; both operands are plain reads, so the result matches &&.
     */
    private fun isSoundPlaying(): Boolean {
        return landscapeView.landscape.isPlay and (state == State.LIQUID)
    }

    private fun onSkyChange(e: DeltaEvent) {
        reflectSky()
    }

    private fun onLandscapePlayChange(e: Any?) {
        soundController?.setPlay(isSoundPlaying())
        reflectSky()
    }

    /**
     * Listeners are added here and removed in doStageRemoved, so the layer only reacts to sky and
     * play changes while it is on stage.
     */
    protected override fun doStageAdded() {
        skyModel.onChange.add(::onSkyChange)
        landscapeView.landscape.onPlayChange.add(::onLandscapePlayChange)
        soundController?.setPlay(isSoundPlaying())
        reflectSky()
    }

    protected override fun doStageRemoved() {
        soundController?.setPlay(false)
        skyModel.onChange.remove(::onSkyChange)
        landscapeView.landscape.onPlayChange.remove(::onLandscapePlayChange)
    }

    /**
     * Does nothing until GL is initialized. It first re-runs chooseState so a season change
     * switches between water and ice, and recompiles shaders on a switch. It then picks the sun,
     * or the moon once the sun's top edge drops below the horizon, and derives glow, fog, wind,
     * rain, colour and clear-colour values for the next frames.
     */
    private fun reflectSky() {
        if (!isGlInitialized()) return
        val lastState = state
        chooseState()
        if (lastState != state) {
            recompileShaders()
        }
        val t = landscapeContext.weather
        val c = t.sky
        // Squared so clearness falls quickly with clouds: cloudiness 0.5 gives 0.25.
        skyClearness = (1 - c.cloudiness).pow(2)

        val globalHorizonLevel = landscapeView.globalHorizonLevel

        skyModel.getSunPoint(tempPoint)
        var sunRadius = skyModel.sunRadius * skyModel.scale / 2
        var occlusion: Float
        var sunColor: Int
        // Screen y grows downward, so the sun counts as up while its top edge, y minus radius,
        // lies above the horizon row mapped to global coordinates.
        val isSunUp = tempPoint.y - sunRadius < localToGlobal(Point(0f, landscapeView.info.manifest.horizonLevel.toFloat())).y
        if (isSunUp) {
            skyModel.getSunPoint(tempPoint)
            sunColor = skyModel.sunColor
            occlusion = landscapeView.findShinerOcclusion(tempPoint.x, tempPoint.y, sunRadius)
        } else {
            skyModel.getMoonPoint(tempPoint)
            sunRadius = skyModel.moonRadius * skyModel.scale / 2
            // The moon is treated as a white light source.
            sunColor = 0xffffff
            occlusion = landscapeView.findShinerOcclusion(tempPoint.x, tempPoint.y, sunRadius)
        }

        val d = t.wind
        val windSpeed = d.speed.value
        // Non-finite wind speed keeps the previous wind settings; non-finite direction falls back
        // to -90 degrees.
        if (!windSpeed.isInfinite() && !windSpeed.isNaN()) {
            setWindSpeed(d.speed.value)
        }
        val windDirection = d.direction.value
        if (!windDirection.isInfinite() && !windDirection.isNaN()) {
            setWindDirection(d.direction.value)
        } else {
            setWindDirection(-90f)
        }

        val sunHeight = tempPoint.y
        // Glow radius shrinks as the light moves off the horizon. With radius 40 and distance 20,
        // 1 - 20 / 40 * 0.75 = 0.625, and the square root gives about 31.6. From a distance of
        // about 53.3 onward it is 0.
        var r = sunRadius * sqrt(max(1 - abs(sunHeight - globalHorizonLevel) / sunRadius * 0.75f, 0f))
        setFog(landscapeContext.air.visibilityM, 5.0f)
        setFogColor(landscapeContext.air.color)
        fogParams2[1] = r
        fogParams2[2] = localToGlobal(Point(0f, currentManifest.horizonLevel)).y
        // Flips the global row so it counts from the bottom of the renderer, matching
        // sunParams[1].
        fogParams2[2] = renderer.height2 - fogParams2[2] - 1.0f

        val state = landscapeContext.weather.sky.precipitation
        // -100 marks no rain; it is replaced only when precipitation is rain with density above
        // 0.0001.
        interactiveRain.rainIntensity = -100f
        if (state.isRain) {
            val rainIntensity = state.density
            if (rainIntensity > 0.0001f) {
                interactiveRain.rainIntensity = rainIntensity
            }
        }

        val daylightColor = landscapeContext.light.color
        val daylightColor_ = Color(daylightColor)
        // Liquid colour is the manifest colour times daylight, scaled by 0.4, plus 0.24 of the fog
        // colour. Ice gets only the daylight tint.
        if (this.state == State.LIQUID) {
            val fogColor = landscapeContext.air.color
            val fogColor_ = Color(fogColor)
            val waterColor_ = Color(currentManifest.color)
            this.waterColor.setColor(waterColor_)
            //use fog color to tint water for current weather
            this.waterColor.setColor(this.waterColor.toColor().multiply(daylightColor_))
            this.waterColor.setColor(this.waterColor.toColor().scale(0.39999998f).add(fogColor_.scale(0.24000001f)))
        } else {
            this.waterColor.setColor(Color(currentManifest.color))
            this.waterColor.setColor(this.waterColor.toColor().multiply(daylightColor_))
        }
        nonMetal = getNonMetal()
        sunParams[0] = tempPoint.x
        sunParams[1] = renderer.height2 - tempPoint.y - 1.0f
        sunParams[2] = sunRadius
        // Highlight strength: occlusion from findShinerOcclusion, reduced by clouds and by the
        // non-metal factor.
        sunParams[3] = occlusion * skyClearness * nonMetal
        this.sunColor.setColor(Color(sunColor))
        this.sunColor.w = skyClearness
        // The w component is 1 in daylight and 0 when the moon is the light.
        ambientColor = Vector4(daylightColor_, if (isSunUp) 1f else 0f)
        // Forces full alpha on the air colour so the screen texture clears to an opaque fog
        // colour.
        screenTextureObject.setClearColor(0xff000000L or landscapeContext.air.color.toLong())
    }

    /**
     * For liquid water the result is 1 - (1 - ease(clamp(windSpeedNorm, 0, 0.17))) * skyClearness,
     * so with a fully overcast sky (clearness 0) it is 1. Ice always gets 1.
     */
    private fun getNonMetal(): Float {
        var result = 1f
        val state = state

        if (state == State.LIQUID) {
            result = 1f - (1f - MathUtil.ease(MathUtil.clamp(windSpeedNorm, 0f, 0.17f))) * skyClearness
        }
        return result
    }

    private fun recompileShaders() {
        // The macros are copied into a mutable set and stored back, so each flag is added on top
        // of the manifest's own macros. The flag macros are taken out first, so turning a flag
        // off also takes its macro out.
        val m = currentManifest.macros.toMutableSet()
        m.removeAll(setOf("NO_MASK", "SSS", "BEACH", "DEEP_WATER", "FOAM_LOCAL", "FOAM_GLOBAL", "FOAM_SHADOW", "INTERACTIVE"))
        currentManifest.macros = m
        // NO_MASK is needed whenever no mask texture is set, whatever the show flags are.
        if (waterMaskTexture == null) m.add("NO_MASK")
        if (showSSS) {
            m.add("SSS")
        }
        if (showBeach) {
            m.add("BEACH")
        }
        if (showDeepWater) {
            m.add("DEEP_WATER")
        }
        // Foam macros are added only when the manifest allows foam, whichever foam flags are on.
        if(currentManifest.allowFoam) {
            if (showLocalFoam) {
                m.add("FOAM_LOCAL")
            }
            if (showGlobalFoam) {
                m.add("FOAM_GLOBAL")
            }
            if (showFoamShadow) {
                m.add("FOAM_SHADOW")
            }
        }
        if (showInteractiveWater) {
            m.add("INTERACTIVE")
        }
        val oldShader = shader
        // getShader returns the cached program for the state if one exists; a first load uses the
        // macros just stored on currentManifest.
        shader = getShader(state)
        // the same shader came back, so rebuild it with the new macros
        if (oldShader == shader) {
            shader?.recompile(m)
        }
        // The wave pass gets the same macro set as the surface shader.
        geoWaves.recompileShaders(m)
    }

    /**
     * Choose shader.
     */
    private fun getShader(state: State): ShaderProgram? {
        var shader: ShaderProgram? = null
        val idx: Int
        val name: String
        if (state == State.ICE) {
            idx = 1
            if (shaders[idx] != null) return shaders[idx]
            name = "ice"
        } else {
            //liquid
            idx = 0
            if (shaders[idx] != null) return shaders[idx]
            name = "water"
        }
        shader = renderer.textureRegistry.loadShader(ContextHolder.getContext(), renderer, "water/shaders/$name.glsl", currentManifest.macros)
        shaders[idx] = shader
        return shader
    }

    /**
     * GL objects are freed only if GL was initialized. The sound controller is disposed in every
     * case before the base disposal.
     */
    protected override fun doDispose() {
        if (isGlInitialized()) {
            geoWaves.dispose()
            if (showInteractiveWater) {
                interactiveRain.dispose()
                interactiveTouch.dispose()
            }
            rippleDummy.release()
            if (ripple != null) {
                ripple!!.dispose()
            }
            foam?.dispose()
            iceCracks?.dispose()
            noise?.dispose()
            fbo.dispose()
            renderer.textureRegistry.releaseShader(shaders[0])
            renderer.textureRegistry.releaseShader(shaders[1])
            shader = null
        }

        soundController?.dispose()
        super.doDispose()
    }

    /** Surface normal geometrical wave parameterers */
    fun loadGeoWavesAnimationData(path: String) {
        Log2.debug("WaterLayer.loadGeoWavesAnimationData($path)")
        if (landscapeView.isDisposed) return
        geoWaves.loadAnimationData(landscapeView.getRenderer(), path)
    }

    /**
     * The texture path is the given folder joined with the manifest's normals name; until it loads
     * successfully, rippleDummy is bound instead.
     */
    fun loadRippleNormalmap(path: String) {
        Log2.debug("WaterLayer.loadRippleNormalmap($path/" + manifest.normals + ")")
        ripple = landscapeView.getRenderer().renderController.loadTextureWithRenderer(landscapeView.getRenderer(), path + "/" + manifest.normals, 42)
    }

    /**
     * Visibility is capped at 3700 m. Density is the larger of the mist value at 7000 m and at the
     * capped visibility, times scale. fogParams2[3] is (v / 3700)^0.1, so 3700 m gives 1 and 370 m
     * gives about 0.79.
     */
    fun setFog(visibility: Float, scale: Float) {
        //force set max mist distance
        val maxVisibility = 3700f
        val v = min(visibility, maxVisibility)
        val mistK1 = AirModel.computeMistK(7000f)
        val mistK2 = AirModel.computeMistK(v)
        fogParams.set(3, max(mistK1, mistK2) * scale)
        fogParams2[3] = (v / maxVisibility).pow(0.1f)
    }

    fun setFogColor(value: Int) {
        fogParams.setColor(Color(value))
    }

    /**
     * Only the first pointer is handled, and every such event is consumed. The point is mapped to
     * layer coordinates and divided by the view size to get 0 to 1 coordinates. Down starts a new
     * wakepoint, move continues it, and any other action ends it.
     */
    protected override fun doMotion(e: MouseEvent) {
        if (e.pointerIndex > 0) return
        tempPoint.set(e.x, e.y)
        e.consumed = true
        val point = globalToLocal(tempPoint, tempPoint)
        point.x /= landscapeView.width
        point.y /= landscapeView.height
        if (e.isDown) {
            touchID = interactiveTouch.registerWakepoint()
            interactiveTouch.onTouch(this, point, touchID)
        } else if (e.isMove) {
            interactiveTouch.onTouch(this, point, touchID)
        } else {
            interactiveTouch.unregisterWakepoint(touchID)
        }
    }

    /**
     * Drawing needs the rendered screen texture, which the shader samples on unit 0.
     */
    override fun doRender(transform: FloatArray) {
        // The screen texture is made after the first frame of its stage.
        if (screenTextureObject.isDisposed || !screenTextureObject.hasRenderTexture()) {
            return
        }
        val landscape = landscapeView.landscape
        val isPlay = landscape.isPlay
        val now = (System.currentTimeMillis() - timeStart) / 1000f
        // While paused the delta is 0 so the animation freezes. lastTimeSec is still advanced, so
        // resuming does not jump by the paused time.
        val deltaSec = if (isPlay) now - lastTimeSec else 0.0f
        lastTimeSec = now
        globalTime += deltaSec
        uvRatio.data[0] = width / renderer.width2
        uvRatio.data[1] = renderer.width2 * height / (renderer.height2 * width)

        time.x = time.x + currentManifest.waterSpeedLf * deltaSec
        time.y = time.y + currentManifest.waterSpeed * deltaSec
        // Keeps phases in [0, 1): 1.3 becomes 0.3, so the floats do not lose precision over long
        // runs.
        time.x = time.x - floor(time.x)
        time.y = time.y - floor(time.y)

        // With a FIXED flow type the offset keeps moving at 0.1 / unitsToMeters even when wind
        // speed is zero.
        var windOffsetSpeed = 0.0f
        if (currentManifest.flowDirectionType == WaterManifest.FlowDirectionType.FIXED) {
            windOffsetSpeed = 0.1f/currentManifest.unitsToMeters
        }
        val windOffset = this.windOffset
        val windDir = this.windDir
        val wavePos = windDir.mul((currentManifest.windSpeed+windOffsetSpeed)*deltaSec)
        val wavePosLf = windDir.mul((currentManifest.lfWindSpeed+windOffsetSpeed) * deltaSec)
        this.windOffset = windOffset.add(Vector4(wavePos, wavePosLf))
        // Kotlin's % keeps the sign of the dividend, so negative offsets stay in (-27, 0] and (-1,
        // 0].
        this.windOffset.x = this.windOffset.x % 27f
        this.windOffset.y = this.windOffset.y % 27f
        this.windOffset.z = this.windOffset.z % 1f
        this.windOffset.w = this.windOffset.w % 1f
        // uvZoom is the inverse of the layer's half-width scaled by the matrix x scale. The max in
        // the next line avoids dividing by zero when uvZoom is exactly 1.
        val uvZoom = 1 / (width * 0.5f * transform[0])
        val bbTransformX = ((-transform[12] - 1) / max(2 / uvZoom - 2, 0.00000001f) * 2 - 1) * (1 - uvZoom) * 0.5f//orthographic gymnastics
        val bbTransformY = transform[13] * 0.5f + 0.5f - uvRatio.data[1] / uvZoom
        // Blending and scissoring are turned off while the ripple and wave passes render into the
        // framebuffer. Scissoring comes back before the surface draw, and alpha blending just
        // before the quad.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        if (showInteractiveWater) {
            interactiveRain.update(deltaSec, globalTime)
            interactiveTouch.update(deltaSec, globalTime)
        }
        // Works on a copy so a missing wave dataset zeroes the low-frequency wave height only for
        // this frame and leaves params3 as setWindSpeed set it.
        val _params3 = params3.clone()
        if (!geoWaves.isLoaded()) {
            _params3[2] = 0f
        }
        geoWaves.update(_params3, time.x, this.windOffset)
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        val shader = shader ?: throw IllegalStateException("Required value was null.")
        shader.use()

        shader.setUniform4fv("resolution", resolution.data, 1)
        shader.setUniform4fv("touch", floatArrayOf(bbTransformX, -uvZoom * bbTransformY, uvZoom, interactiveTouch.offset.y), 1)
        shader.setUniform2fv("uv_ratio", uvRatio.data, 1)
        shader.setUniform4fv("params", params, 1)
        shader.setUniform4fv("params2", params2, 1)
        shader.setUniform4fv("params3", _params3, 1)
        shader.setUniform4fv("params4", params4, 1)
        // params5 is filled by setWindSpeed only while foam is visible, so it is uploaded only
        // then.
        if(isFoamVisible) {
          shader.setUniform4fv("params5", params5, 1)
        }
        shader.setUniform4fv("color", waterColor.data, 1)
        shader.setUniformMatrix2fv("rotation", rot.data, 1)
        shader.setUniform4fv("offset", this.windOffset.data, 1)
        shader.setUniform4fv("fog_params", fogParams.data, 1)
        shader.setUniform4fv("fog_params2", fogParams2, 1)
        shader.setUniform4fv("sun_params", sunParams, 1)
        shader.setUniform4fv("sun_color", sunColor.data, 1)
        shader.setUniform4fv("ambient", ambientColor.data, 1)
        shader.setUniform2fv("time", time.data, 1)
        // Texture units: 0 screen, 1 mask, 2 ripple normals. Liquid uses 3 for wave data, 4 for
        // foam and 5 and 6 for the interactive ripples; ice uses 3 for cracks and 4 for noise.
        screenTextureObject.renderTexture.requestMipmapsGeneration()
        screenTextureObject.renderTexture.bind(0)
        if(waterMaskTexture!=null) waterMaskTexture!!.bind(1)
        val t2d = if (ripple != null && ripple!!.isSuccess) {
            ripple!!.bitmapTexture
        } else rippleDummy
        t2d!!.bind(2)
        if (state == State.LIQUID) {
            geoWaves.getDataTexture().bind(3)
            foam?.bitmapTexture?.bind(4)
            if (showInteractiveWater) {
                interactiveRain.getNormalTexture().bind(5)
                interactiveTouch.getNormalTexture().bind(6)
            }
        } else {
            iceCracks?.bitmapTexture?.bind(3)
            noise?.bitmapTexture?.bind(4)
        }
        //local water optimization
        val halfUvPixel = uvRatio.data[1] / uvZoom
        val aabb = Vector4(0f, 0f, 1f, halfUvPixel)
        //apply aabb
        currentManifest.maskAabb = Rectangle(0f, 0f, 1f, 1f)
        val texX0 = aabb.get(0) + (aabb.get(2) - aabb.get(0)) * currentManifest.maskAabb.left
        val texY0 = aabb.get(1) + (aabb.get(3) - aabb.get(1)) * (1 - currentManifest.maskAabb.bottom) + bbTransformY
        val texX1 = aabb.get(0) + (aabb.get(2) - aabb.get(0)) * currentManifest.maskAabb.right
        val texY1 = aabb.get(1) + (aabb.get(3) - aabb.get(1)) * (1 - currentManifest.maskAabb.top) + bbTransformY
        val uvRect = Vector4(texX0, texY0, texX1, texY1)

        //wrap around
        val bbRect = uvRect.mul(2f).sub(1.0f)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        quad.draw(
                Rectangle(bbRect.get(0), bbRect.get(1), bbRect.get(2) - bbRect.get(0), bbRect.get(3) - bbRect.get(1)),
                Rectangle(uvRect.get(0), uvRect.get(1), uvRect.get(2) - uvRect.get(0), uvRect.get(3) - uvRect.get(1))
        )

    }

    /**
     * Returns early when the size is unchanged. Otherwise it updates the hit rectangle, creating
     * it the first time.
     */
    fun setSize(width: Float, height: Float) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        if (hitRect == null) hitRect = Rectangle(0f, 0f, width, height) else {
            hitRect!!.width = width
            hitRect!!.height = height
        }
    }

    /**
     * Non-short-circuit and/or on plain reads, so it acts like && and ||.
     */
    private val isFoamVisible: Boolean
        get() = currentManifest.allowFoam and (showGlobalFoam or showLocalFoam)

    /**
     * Ignored for FIXED flow. The angle rotates the up vector, the x part is pushed 0.5 further
     * from zero, and the result is normalized. For SEMICIRCLE flow, a direction with a negative
     * dot product against the flow has its component along the flow removed, so it never points
     * against the flow.
     */
    fun setWindDirection(angle: Float) {
        if (currentManifest.flowDirectionType == WaterManifest.FlowDirectionType.FIXED) return
        windDir = Vector2(0f, -1f).rotate(angle)
        windDir = windDir.add(Vector2(if (windDir.x < 0f) -0.5f else 0.5f, 0f))
        windDir.normalize()
        if (currentManifest.flowDirectionType == WaterManifest.FlowDirectionType.SEMICIRCLE) {
            val dot = currentManifest.flowDirection.dot(windDir)
            if (dot < 0) {
                windDir = windDir.sub(currentManifest.flowDirection.scale(dot))
                windDir.normalize()
            }
        }
    }

    /**
     * Writes into the params arrays and currentManifest, so it requires doInit to have built them.
     * Base speeds come from manifest so repeated calls do not compound, and the sign of the value
     * sets the wave direction.
     */
    fun setWindSpeed(value: Float) {
        windSpeedNorm = normalizeWindSpeed(value)
        val signMultiplier = sign(value)
        when (state) {
            WaterLayer.State.LIQUID -> {
                if (currentManifest.useRealReflection) {
                    // Reflection alpha grows with wind: 1.25 gives 0.5, and 2.5 or more gives 1.
                    waterColor.w = min(value / 2.5f, 1f)
                }

                // Grows with the square of the wind: a value of 8 gives 0.6125 * 64 / 80 = 0.49.
                val uSpeed = 0.6125f * value * value * 1 / 80.0f
                val reflectionValue = MathUtil.ease(min(value / 8, 1f))

                // set normal frequenxies according to wind speed
                if (currentManifest.type === WaterManifest.Type.OCEAN) {
                    waveFrequency.x = currentManifest.waveFrequency * 0.25f
                    waveFrequency.y = currentManifest.waveFrequency * 0.50f
                } else {
                    waveFrequency.x = currentManifest.waveFrequency * 0.50f
                    waveFrequency.y = currentManifest.waveFrequency * 0.50f
                }
                params4[2] = waveFrequency.x
                params4[3] = waveFrequency.y

                val momentum = (waveFrequency.x + waveFrequency.y) * 0.5f
                val signedSpeed = uSpeed * signMultiplier
                currentManifest.windSpeed = manifest.windSpeed * signedSpeed * momentum * 1.5f
                currentManifest.lfWindSpeed = signedSpeed * currentManifest.lfWaveFrequency *
                        manifest.windSpeed * manifest.lfWindSpeed

                // adjust normals according to calculated wave vector
                val waveChoppy = currentManifest.lfWaveChoppy * sqrt(windSpeedNorm)
                //amplitude increases with wind speed.
                val lfHeight = if (currentManifest.type === WaterManifest.Type.OCEAN) max(windSpeedNorm - 0.15f, 0f).pow(0.6f) else windSpeedNorm.pow(0.5f)
                params3[2] = currentManifest.lfWaveHeight * lfHeight * (0.2f + reflectionValue * 0.8f)
                params4[0] = waveChoppy
                // The divisor is 0.4 when reflectionValue is 0 and 1 when it is 1.
                params3[3] = currentManifest.lfWaveFrequency / (reflectionValue * 0.6f + 0.4f)

                // adjust surface height
                val _windSpeed = MathUtil.ease(sqrt(windSpeedNorm)) * 1.5f * max(1 - lfHeight, 0.75f)
                var h = currentManifest.waveHeight * _windSpeed
                params2[2] = h


                // adjust reflection visual parameters
                params3[0] = currentManifest.lengthyReflections - windSpeedNorm * 0.15f
                currentManifest.waterSpeed = manifest.waterSpeed * (1 + windSpeedNorm * 0.2f)
                params3[1] = currentManifest.smoothReflections * (1 + windSpeedNorm.pow(0.333f) * currentManifest.smoothReflectionsMax)
                // Opacity and Fresnel are capped at 1 and then scaled by nonMetal, with a floor of
                // 0.2.
                params2[3] = min(currentManifest.opacity * (0.9f + windSpeedNorm * 0.3f), 1f)
                params2[1] = min(currentManifest.fresnelF0 + windSpeedNorm * 0.1f, 1f)

                // turn off non-metal reflections
                nonMetal = getNonMetal()

                params2[1] *= Math.max(nonMetal, 0.2f)
                params2[3] *= Math.max(nonMetal, 0.2f)

                if (isFoamVisible) {
                    params5[0] = MathUtil.mix(0.95f, 0.2f, windSpeedNorm.pow(0.5f))
                    params5[1] = MathUtil.mix(0.1f, 0.05f, windSpeedNorm)
                    params5[2] = MathUtil.mix(0.3f, 0.99f, windSpeedNorm)
                    params5[3] = 0.75f*windSpeedNorm.pow(1.2f)
                }
            }
            WaterLayer.State.ICE -> {
                // Ice moves far slower: a value of 5 gives 0.6125 * 25 * 0.03 / 5, about 0.092.
                val uSpeed = 0.6125f * value * value * 0.030f / 5.0f
                currentManifest.windSpeed = uSpeed * signMultiplier * manifest.windSpeed
                waveFrequency.x = currentManifest.waveFrequency
                waveFrequency.y = currentManifest.waveFrequency
                params4[2] = waveFrequency.x
                params4[3] = waveFrequency.y
                params2[2] = currentManifest.waveHeight
                params3[0] = currentManifest.lengthyReflections
                params2[1] = currentManifest.fresnelF0
                params2[3] = currentManifest.opacity
                params3[1] = currentManifest.smoothReflections
            }
            // Before any state is chosen only params[2] is updated.
            WaterLayer.State.UNKNOWN -> {
            }
        }
        // Written in every state, UNKNOWN included.
        params[2] = windSpeedNorm
    }

    /**
     * UNKNOWN holds only until the first chooseState call, after which the layer stays either
     * LIQUID or ICE.
     */
    private enum class State {
        UNKNOWN,
        LIQUID,
        ICE
    }

    /**
     * Each show flag setter recompiles shaders only after doInit; earlier changes take effect when
     * doInit compiles.
     */
    var showSSS = true
        set(value) {
            field = value
            if (isInitialized) {
                recompileShaders()
            }
        }
    var showBeach = true
        set(value) {
            field = value
            if (isInitialized) {
                recompileShaders()
            }
        }

    var showLocalFoam = true
        set(value) {
            field = value
            if (isInitialized) {
                recompileShaders()
            }
        }
    var showGlobalFoam = true
        set(value) {
            field = value
            if (isInitialized) {
                recompileShaders()
            }
        }
    var showFoamShadow = true
        set(value) {
            field = value
            if (isInitialized) {
                recompileShaders()
            }
        }
    /**
     * Also controls whether the ripple passes are created in doInit and freed in doDispose, so it
     * should be set before init.
     */
    var showInteractiveWater = false
        set(value) {
            field = value
            if (isInitialized) {
                recompileShaders()
            }
        }

    var showDeepWater = false
        set(value) {
            field = value
            if (isInitialized) {
                recompileShaders()
            }
        }

    var isInitialized: Boolean = false
        private set
    /**
     * Uniform arrays created in doInit; reading them earlier throws because they are lateinit.
     */
    internal lateinit var params: FloatArray
    internal lateinit var params2: FloatArray
    internal lateinit var params3: FloatArray
    internal lateinit var params4: FloatArray
    internal lateinit var params5: FloatArray
    internal lateinit var rot: Vector4

    companion object {
        /**
         * Divides by 8^1.5 * 0.836, about 18.92, and caps the result at 1: 9.46 maps to 0.5, and
         * anything from 18.92 up maps to 1. Negative input stays negative.
         */
        fun normalizeWindSpeed(value: Float): Float {
            var result = value
            result = min(result / (8f.pow(1.5f) * 0.836f), 1f)
            return result
        }
    }


}
