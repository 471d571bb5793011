/*
 * Shows a landscape built from a photo and keeps it lit, faded in and moving with parallax. A
 * photo load task runs during preload or on attach, and its finish callback builds the content
 * container, photo sprite, textures and mask. The content is nested into the land part only while
 * the view is attached; otherwise the next doAfterAttach nests it. Context changes, the frame
 * ticker and GL context restores feed back into lighting, parallax rotation and a full content
 * reload. disposeContent frees every loaded resource, and reloadContent and doDispose both rely on
 * it.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import app.weather.thunder.ContextDelta
import yo.lib.gl.stage.landscape.LandscapeServer
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import rs.lib.mp.Log2
import app.texture.BitmapTexture
import rs.lib.mp.net.DownloadTask as FileDownloadTask
import rs.lib.mp.task.TimeoutTask
import rs.lib.mp.Diagnostics
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.Point
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.ui.component.UiComponent as RsBox
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.RepeatTimer
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.effects.water.real.WaterLayerLoadTask
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeStubOfSky
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.gl.stage.landscape.ParallaxInfo

class PhotoLandscapeView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView(landscape, info) {
    /**
     * Tint transform; it is replaced by the content's own transform each time updateLight runs.
     */
    private var v = ColorUtils.createColorTransform()
    /**
     * Runs from 0 to 1 during fadeIn and is passed as the alpha of the tint, so it controls how
     * visible the content is.
     */
    private var contentAlpha = 1.0f
    /**
     * Non-null only while a load is running; onPhotoLoadFinish clears it, and doCreatePreloadTask
     * refuses to start when it is already set.
     */
    private var photoLoadTask: PhotoLoadTask? = null
    private lateinit var landscapeUrl: String
    private var content: DisplayContainer? = null
    var photoTexture: BitmapTexture? = null
    var photoSprite: PhotoSprite? = null
        private set
    var maskBitmap8: Bitmap? = null
        private set
    private var depthTexture: BitmapTexture? = null
    private var parallaxTexture: BitmapTexture? = null
    private var parallaxSpeedRps = 0f
    private var isParallaxEnabled = false
    private var parallaxRotationAngle = 0f
    private var waterMaskTexture: BitmapTexture? = null
    private var waterLayer: WaterLayer? = null
    private var fadeInTimer: RepeatTimer? = null
    private var landscapeStub: LandscapeStubOfSky? = null
    lateinit var texturedPart: LandscapePart
    /**
     * NaN, -1 and null in the debug fields below mean "not set", so the manifest or default value
     * is used instead.
     */
    private var debugParallaxSpeedRps = Float.NaN
    private var isDebugParallaxAnimation = false
    private var debugParallaxQuality = -1
    private var debugParallaxRadius: Point? = null
    /**
     * Set when the GL context comes back while detached, so the reload waits for the next
     * doAttach.
     */
    private var glContextRestorePending = false
    private var debugParallaxFocus = Float.NaN

    /**
     * Ticker listener that advances the parallax rotation angle and turns it into a unit direction
     * vector each frame.
     */
    private val tick = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Count at most 40 ms per tick
            val elapsedMs = context.ticker.deltaMs.let { if (it > 40L) 40L else it }
            // Angle grows by elapsed seconds times 360 times speed; for example 16 ms at 0.1 rps
            // adds 0.016 * 360 * 0.1 = 0.576 degrees.
            parallaxRotationAngle += elapsedMs / 1000f * 360f * parallaxSpeedRps

            val angle = parallaxRotationAngle
            val x = cos((angle.toDouble() * PI) / 180.0).toFloat()
            val y = sin((parallaxRotationAngle.toDouble() * PI) / 180.0).toFloat()

            // x and y are cos and sin of the angle in degrees, so at 90 degrees the rotation
            // passed on is about (0, 1).
            setParallaxRotation(x, y)
        }
    }

    /**
     * Restored GL context means GPU textures must be rebuilt, so the whole content is reloaded now
     * or deferred until attach.
     */
    private val onGlContextRestored = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            if (isAttached) {
                reloadContent()
            } else {
                glContextRestorePending = true
            }
        }
    }

    /**
     * Every load task gets the same start listener and finish callback; onPhotoLoadFinish removes
     * both again when the task ends.
     */
    private fun createPhotoLoadTask(): PhotoLoadTask {
        val landscapeView = view as PhotoLandscapeView
        val task = PhotoLoadTask(landscapeView)
        task.onStartSignal.add(onPhotoLoadStart)
        task.onFinishCallback = onPhotoLoadFinish
        return task
    }

    /**
     * Does nothing until content exists; at night the tint is white, so the photo keeps its own
     * colours instead of taking the light colour.
     */
    private fun updateLight() {
        val content = this.content ?: return

        val night = info.isNight
        val color = context.light.getColor()
        val lightColor = if (night) 0xFFFFFF else color
        v = content.requestColorTransform()
        ColorUtils.applyTint(v, lightColor, contentAlpha)
        content.applyColorTransform()
    }

    /**
     * Turns the ticker-driven rotation on only when the view animates parallax itself, the context
     * allows animation and parallax, and there is parallax info or a debug animation over a loaded
     * parallax texture.
     */
    private fun updateParallaxAnimation() {
        val track = landscape.info
        if (track == null) {
            throw IllegalStateException("Required value was null.")
        }

        val parallaxInfo: ParallaxInfo? = track.manifest.defaultView.parallaxInfo
        val isParallaxAllowed =
            isOwnParallaxAnimation &&
            context.isAnimated() &&
            context.isParallaxAllowed() &&
            (parallaxInfo != null || (isDebugParallaxAnimation && haveParallaxTexture()))

        val dispatcher = context.ticker.onTick
        // Enabled state is set before the ticker is touched, so doReflectParallax sees the new
        // state.
        setParallaxEnabled(isParallaxAllowed)

        if (isParallaxAllowed) {
            // Speed precedence is default, then manifest, then debug value; a non-NaN debug speed
            // overrides both.
            parallaxSpeedRps = ParallaxInfo.SPEED_RPS
            if (parallaxInfo != null) {
                parallaxSpeedRps = parallaxInfo.speedRps
            }
            if (!debugParallaxSpeedRps.isNaN()) {
                parallaxSpeedRps = debugParallaxSpeedRps
            }
            // has() check keeps the listener from being added twice when this is called on every
            // relevant context change.
            if (!dispatcher.has(tick)) {
                dispatcher.add(tick)
            }
            return
        }

        if (dispatcher.has(tick)) {
            dispatcher.remove(tick)
            // Rotation is zeroed only when the listener was actually running, so the photo returns
            // to its rest position once.
            setParallaxRotation(0f, 0f)
        }
    }

    /**
     * Installs the water layer over the land after the content is nested; without a water mask
     * there is nothing to do.
     */
    private fun afterContentNested() {
        val maskTexture = waterMaskTexture ?: return
        val screenTextureObject = texturedPart.screenTextureObject
            ?: throw IllegalStateException("Required value was null.")
        val layer = waterLayer
            ?: throw IllegalStateException("Required value was null.")

        // Mask neither loaded nor holding a bitmap means there is no water to draw, so the layer
        // made during preload is dropped.
        if (!maskTexture.isLoaded && maskTexture.bitmap == null) {
            layer.dispose()
            waterLayer = null
            return
        }

        layer.waterMaskTexture = maskTexture
        // Water layer reads the screen texture that texturedPart renders into when the manifest
        // has water.
        layer.screenTextureObject = screenTextureObject
        layer.x = 0f
        layer.y = 0f
        layer.setSize(width.toFloat(), height.toFloat())
        landPart.getContainer().addChild(layer)
    }

    /**
     * Prefixes the file name with the view id when there is one, e.g. id "abc" and "photo.jpg"
     * give "abc_photo.jpg".
     */
    fun createFileDownloadTask(fileName: String): FileDownloadTask {
        var fileName2 = fileName
        val id = info.id
        if (id != null) {
            fileName2 = "${id}_$fileName2"
        }
        return createFileDownloadTask(landscapeUrl, fileName2)
    }

    /**
     * Three cases: no content and no load yet starts a load; content built while detached is
     * nested now; content already nested only gets its light refreshed.
     */
    override fun doAfterAttach() {
        super.doAfterAttach()
        val content = this.content
        if (content == null) {
            if (this@PhotoLandscapeView.photoLoadTask == null) {
                val task = createPhotoLoadTask()
                task.start()
                this@PhotoLandscapeView.photoLoadTask = task
            }
            return
        }

        if (content.parent == null) {
            this@PhotoLandscapeView.landPart.getContainer().addChild(content)
            afterContentNested()
        }

        updateLight()
    }

    override fun doAttach() {
        super.doAttach()
        context.onChange.add(onLandscapeContextChange)
        updateParallaxAnimation()
        // Only logs the disposed landscape and carries on with the attach.
        if ((landscape as PhotoLandscape).isDisposed) {
            Log2.error("landscape is already disposed")
        }
        // Consumes a restore that happened while detached, see onGlContextRestored.
        if (glContextRestorePending) {
            glContextRestorePending = false
            reloadContent()
        }
    }

    /**
     * Preload runs the photo load and, when the manifest has water, the water layer load together,
     * limited to 2000 ms by the timeout wrapper.
     */
    override fun doCreatePreloadTask(): Task {
        val preloadTask = CompositeTask()
        preloadTask.name = "PhotoLand.preloadTask"

        if (!(landscape as PhotoLandscape).isManifestLoaded) {
            throw IllegalStateException("Manifest is not loaded yet")
        }

        val task = createPhotoLoadTask()
        val localTask = this@PhotoLandscapeView.photoLoadTask
        if (localTask != null) {
            throw IllegalStateException("Check failed.")
        }
        // Field is set before the task runs, because onPhotoLoadFinish requires it to be non-null.
        this@PhotoLandscapeView.photoLoadTask = task
        preloadTask.add(task)

        val water = info.manifest.water
        if (water != null) {
            // Water layer is created here but added to the display tree only later, in
            // afterContentNested.
            val wl = WaterLayer(this).also { this@PhotoLandscapeView.waterLayer = it }
            preloadTask.add(WaterLayerLoadTask(wl))
        }

        return TimeoutTask(2000L, preloadTask)
    }

    /**
     * Running load is cancelled and listeners removed before the base detach, so no load result or
     * tick arrives after detaching.
     */
    override fun doDetach() {
        val task = this@PhotoLandscapeView.photoLoadTask
        if (task != null) {
            task.cancel()
            this@PhotoLandscapeView.photoLoadTask = null
        }

        context.onChange.remove(onLandscapeContextChange)
        if (context.ticker.onTick.has(tick)) {
            context.ticker.onTick.remove(tick)
        }

        super.doDetach()
    }

    override fun doDispose() {
        val info = landscape.info
        Log2.info("PhotoLand.doDispose(), id=${info?.id}")

        val renderer = getRenderer()
        // Listener was added in doStart; removing it stops reloads on a disposed view.
        if (renderer.onContextRestored.has(onGlContextRestored)) {
            renderer.onContextRestored.remove(onGlContextRestored)
        }

        if (content != null) {
            disposeContent()
        }

        waterLayer?.dispose()
        waterLayer = null
        super.doDispose()
    }

    /**
     * Releases everything onPhotoLoadFinish installed; it must only be called while content exists
     * and throws otherwise.
     */
    private fun disposeContent() {
        val c = content ?: throw IllegalStateException("myContent is null")
        // Fade timer stops first because onFadeTick throws when fadeInTimer is null.
        val timer = fadeInTimer
        if (timer != null) {
            timer.stop()
            timer.onTick.remove(onFadeTick)
            fadeInTimer = null
        }

        if (landscapeStub != null) {
            detachLandscapeStub()
        }

        val parent = c.parent
        if (parent != null) {
            parent.removeChild(c)
        }

        c.dispose()
        content = null

        val texture = photoTexture
        if (texture != null) {
            texture.dispose()
            photoTexture = null
        }

        val bitmap = maskBitmap8
        if (bitmap != null) {
            // Mask is a plain Android bitmap, so it is recycled rather than disposed like the
            // textures.
            bitmap.recycle()
            maskBitmap8 = null
        }

        val dt = depthTexture
        if (dt != null) {
            dt.dispose()
            depthTexture = null
        }

        val pt = parallaxTexture
        if (pt != null) {
            pt.dispose()
            parallaxTexture = null
        }

        val wt = waterMaskTexture
        if (wt != null) {
            wt.dispose()
            waterMaskTexture = null
        }
    }

    /**
     * Returns how much the land lets through at a global point: 1 minus the mask alpha at the
     * matching photo pixel.
     */
    override fun doGetLandPointAlpha(x: Float, y: Float): Float {
        val sprite = photoSprite
        val bitmap = maskBitmap8 ?: return 0f
        if (sprite == null) {
            return 0f
        }

        tempPoint.set(x, y)
        // Global coordinates are mapped into the sprite's space, so rotation and position of the
        // content are taken into account; tempPoint is shared scratch space.
        sprite.globalToLocal(tempPoint, tempPoint)

        val px = tempPoint.x.toInt()
        val py = tempPoint.y.toInt()

        // Points above the photo count as fully opaque in the mask
        val argb = if (px < 0 || px >= bitmap.width || py >= bitmap.height) {
            0
        } else if (py < 0) {
            -1
        } else {
            bitmap.getPixel(px, py)
        }

        // Alpha byte is the top 8 bits; -1 gives 255 and a result of 0, while alpha 51 gives 1 -
        // 0.2 = 0.8.
        val alpha = (argb shr 24) and 255
        return 1f - alpha / 255f
    }

    override fun doInit() {
        super.doInit()
        // View starts with no parallax radius and is not ready to transform until the photo load
        // sets its size and scale.
        setLandParallaxRadiusVector(0f, 0f)
        isReadyToTransform = false
        isOwnParallaxAnimation = true
        setParallaxFocalLength(1f)
        setParallaxDistanceToLand(1000f)

        texturedPart = LandscapePart("texturedPart")
        // With water the sky and land are rendered to a half-scale texture that the water layer
        // samples.
        if (info.manifest.water != null) {
            texturedPart.isRenderedToTexture = true
            texturedPart.renderedTextureScale = 0.5f
        }
        add(texturedPart)
        texturedPart.add(skyPart)
        texturedPart.add(landPart)

        val track = landscape.info
        if (track == null) {
            throw IllegalStateException("Required value was null.")
        }

        val id = track.id
        if (id == null) {
            throw IllegalStateException("Required value was null.")
        }

        // Landscape id serves as the URL that the download helpers parse.
        landscapeUrl = id
    }

    /**
     * Old content is disposed and any running load cancelled before a fresh load starts, so only
     * one load task is tracked.
     */
    fun reloadContent() {
        if (content != null) {
            disposeContent()
        }

        val task = photoLoadTask
        task?.cancel()

        val loadTask = createPhotoLoadTask()
        loadTask.start()
        photoLoadTask = loadTask
    }

    override fun doLandscapeContextChange(delta: ContextDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    /**
     * Pushes the current parallax offset and radius to the sprite, scaled by the vector scale and
     * the parallax factor for the current distance.
     */
    override fun doReflectParallax() {
        if (content == null) {
            return
        }

        val parallaxRadius = landParallaxRadiusVector
        val allowParallax = context.isParallaxAllowed() && isParallaxEnabled
        // Content exists only after onPhotoLoadFinish, which also sets photoSprite, so the check
        // holds here.
        val sprite = checkNotNull(photoSprite)

        if (!allowParallax) {
            sprite.setParallaxRadius(0f, 0f)
            sprite.setParallaxOffset(0f, 0f)
            return
        }

        val scale = getVectorScale()
        val offsetVector = landParallaxVector
        val factor = findParallaxFactorAtDistance(parallaxDistance)

        var offsetX = 0f
        var offsetY = 0f
        if (offsetVector != null) {
            offsetX = offsetVector.x * scale * factor
            // Vertical offset is negated before it reaches the sprite.
            offsetY = -offsetVector.y * scale * factor
        }

        sprite.setParallaxOffset(offsetX, offsetY)
        sprite.setParallaxRadius(parallaxRadius.x * scale * factor, parallaxRadius.y * scale * factor)
    }

    override fun doStart() {
        getRenderer().onContextRestored.add(onGlContextRestored)
    }

    /**
     * Without animation the stub is dropped and the content shown at full alpha at once; otherwise
     * it starts invisible and a 16 ms timer raises its alpha.
     */
    fun fadeIn() {
        if (context.model.isAnimationDisabled()) {
            val stub = landscapeStub
            if (stub != null) {
                stub.dispose()
                landscapeStub = null
            }

            contentAlpha = 1f
            updateLight()
            return
        }

        contentAlpha = 0f
        updateLight()

        val timer = RepeatTimer(16L)
        timer.onTick.add(onFadeTick)
        timer.start()
        fadeInTimer = timer

        // Stub is put at index 0 of the land container, under the content, and spans from the sky
        // horizon to the bottom of the view while the photo fades in.
        val stub = LandscapeStubOfSky(view).also { landscapeStub = it }
        stub.y = skyHorizonLevel - 1 * getVectorScale()
        stub.setSize(width.toFloat(), (height - skyHorizonLevel).toFloat())
        landPart.getContainer().addChildAt(stub, 0)
    }

    private val onFadeTick = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val timer = fadeInTimer
            if (timer == null) {
                throw IllegalStateException("Required value was null.")
            }

            // Each tick adds the timer delta divided by 600; a delta of 16 adds about 0.027, so
            // about 38 such ticks reach full alpha.
            contentAlpha += timer.getDelta() / 600f
            if (contentAlpha > 1f) {
                contentAlpha = 1f
                val t = timer
                // Once the fade is done the timer and stub are released, so disposeContent finds
                // nothing left to stop.
                t.stop()
                t.onTick.remove(this)
                fadeInTimer = null

                val stub = landscapeStub
                if (stub != null) {
                    stub.dispose()
                    landscapeStub = null
                }
            }

            updateLight()
        }
    }

    /**
     * Writes the land parallax radius into result, in units of 5% of the texture width divided by
     * the vector scale; a debug radius replaces the manifest radius factor.
     */
    private fun findLandscapeParallaxRadiusVector(result: Point) {
        if (photoSprite == null) {
            return
        }

        val texture = photoTexture
        if (texture == null) {
            throw IllegalStateException("Required value was null.")
        }

        val vector = getVectorScale()
        // For example width 2000 and scale 2 give a unit of 50, so a radius factor of (0.4, 0.2)
        // becomes (20, 10).
        val unit = texture.width / vector * 0.05f

        var x = 0f
        var y = 0f
        val parallaxInfo = parallaxInfo
        if (parallaxInfo != null) {
            val radiusFactor = checkNotNull(parallaxInfo.radiusFactor)
            x = radiusFactor.x * unit
            y = radiusFactor.y * unit
        }

        val debugRadius = debugParallaxRadius
        if (debugRadius != null) {
            x = debugRadius.x * unit
            y = debugRadius.y * unit
        }

        result.x = x
        result.y = y
    }

    private val parallaxInfo: ParallaxInfo?
        get() = info.manifest.parallaxInfo

    /**
     * Quality from the manifest, replaced by the debug quality when set; -1 is returned when
     * neither exists.
     */
    private fun findQuality(): Int {
        var quality = -1
        val parallaxInfo = parallaxInfo
        if (parallaxInfo != null) {
            quality = parallaxInfo.quality
        }
        if (debugParallaxQuality != -1) {
            quality = debugParallaxQuality
        }
        return quality
    }

    /**
     * Focus from the manifest or 0, replaced by the debug focus when it is not NaN.
     */
    private fun findFocus(): Float {
        var focus = 0f
        val parallaxInfo = parallaxInfo
        if (parallaxInfo != null) {
            focus = parallaxInfo.focus
        }
        if (!debugParallaxFocus.isNaN()) {
            focus = debugParallaxFocus
        }
        return focus
    }

    fun isContentInstalled(): Boolean = content != null

    fun haveParallaxTexture(): Boolean = parallaxTexture != null

    /**
     * Change is ignored when the state is the same, so doReflectParallax runs only on a real
     * toggle.
     */
    fun setParallaxEnabled(enabled: Boolean) {
        if (isParallaxEnabled == enabled) {
            return
        }
        isParallaxEnabled = enabled
        doReflectParallax()
    }

    private val onPhotoLoadStart = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
        }
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            // Only deltas that affect parallax restart or stop the rotation.
            val delta = (value as DeltaEvent).delta as ContextDelta
            if (delta.isParallaxAffected()) {
                updateParallaxAnimation()
            }
        }
    }

    fun setDebugParallaxAnimation(value: Boolean) {
        if (isDebugParallaxAnimation == value) {
            return
        }
        isDebugParallaxAnimation = value
        updateParallaxAnimation()
    }

    fun setDebugParallaxSpeed(value: Float) {
        if (debugParallaxSpeedRps == value) {
            return
        }
        debugParallaxSpeedRps = value
        updateParallaxAnimation()
    }

    private fun updateParallaxQuality() {
        val sprite = photoSprite ?: return
        sprite.parallaxQuality = findQuality()
    }

    private fun updateFocus() {
        val sprite = photoSprite ?: return
        val focus = findFocus()
        sprite.parallaxFocus = if (focus.isNaN()) 0f else focus
    }

    private fun updateLandscapeParallaxRadius() {
        findLandscapeParallaxRadiusVector(tempPoint)
        setLandParallaxRadiusVector(tempPoint.x, tempPoint.y)
        doReflectParallax()
    }

    fun setDebugParallaxQuality(value: Int) {
        if (debugParallaxQuality == value) {
            return
        }
        debugParallaxQuality = value
        updateParallaxQuality()
    }

    fun setDebugParallaxFocus(value: Float) {
        if (debugParallaxFocus == value) {
            return
        }
        debugParallaxFocus = value
        updateFocus()
    }

    /**
     * Null clears the debug radius; otherwise it is copied into an owned Point, so later changes
     * to the caller's point have no effect.
     */
    fun setDebugParallaxRadius(value: Point?) {
        val radius = value
        if (radius == null) {
            debugParallaxRadius = null
        } else {
            var destRadius = debugParallaxRadius
            if (destRadius == null) {
                destRadius = Point().also { debugParallaxRadius = it }
            }
            destRadius.x = radius.x
            destRadius.y = radius.y
        }
        updateLandscapeParallaxRadius()
    }

    /**
     * Runs when the photo load ends: clears the task, and on success builds the sprite from the
     * loaded textures and sizes the view to the photo.
     */
    private val onPhotoLoadFinish = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = this@PhotoLandscapeView.photoLoadTask
            if (task == null) {
                throw IllegalStateException("Required value was null.")
            }
            // Cleared before the success check, so after a failure doAfterAttach can start a new
            // load.
            this@PhotoLandscapeView.photoLoadTask = null

            task.onStartSignal.remove(onPhotoLoadStart)
            task.onFinishCallback = null
            if (!task.isSuccess()) {
                return
            }

            // Disposal during loading is reported with the attach and cancel state, and the loaded
            // result is not installed.
            if (this@PhotoLandscapeView.isDisposed) {
                val diagnostics = Diagnostics
                val view = this@PhotoLandscapeView
                diagnostics.setValue("attached", view.isAttached)
                diagnostics.setValue("cancelled", task.isCancelled())
                diagnostics.report(IllegalStateException("PhotoLand is already disposed"))
                return
            }

            val content = DisplayContainer().also { this@PhotoLandscapeView.content = it }
            content.name = "land.content"
            val texture = task.texture
            if (texture == null) {
                throw IllegalStateException("Required value was null.")
            }
            this@PhotoLandscapeView.photoTexture = texture
            this@PhotoLandscapeView.maskBitmap8 = task.maskBitmap8
            this@PhotoLandscapeView.depthTexture = task.depthTexture
            this@PhotoLandscapeView.parallaxTexture = task.parallaxTexture
            this@PhotoLandscapeView.waterMaskTexture = task.waterMaskTexture
            val depthInfo = info.manifest.depthInfo
            val sprite = PhotoSprite(this@PhotoLandscapeView.getStage().renderer, this@PhotoLandscapeView.context, depthInfo, this@PhotoLandscapeView.photoTexture, this@PhotoLandscapeView.depthTexture, this@PhotoLandscapeView.parallaxTexture).also { this@PhotoLandscapeView.photoSprite = it }
            sprite.parallaxQuality = this@PhotoLandscapeView.findQuality()
            sprite.parallaxFocus = this@PhotoLandscapeView.findFocus()
            content.addChild(sprite)
            // Radius depends on photoTexture and photoSprite, which are set just above.
            this@PhotoLandscapeView.updateLandscapeParallaxRadius()
            val rotation = info.manifest.rotation
            // Non-right angles stop here, so the branches below only meet multiples of 90.
            if (rotation % 90 != 0) {
                throw RuntimeException("Rotation must be a multiple of 90, rotation=" + rotation)
            }
            // Offset that keeps the rotated photo at the container origin
            val v = Point()
            if (rotation == 0) {
                v.x = 0f
                v.y = 0f
            } else if (rotation == 90) {
                // For example a 1000 x 600 texture gives (600, 0) at 90 degrees, (1000, 600) at
                // 180 and (0, 1000) at 270.
                v.x = texture.height.toFloat()
                v.y = 0f
            } else if (rotation == 180) {
                v.x = texture.width.toFloat()
                v.y = texture.height.toFloat()
            } else if (rotation == 270) {
                v.x = 0f
                v.y = texture.width.toFloat()
            } else if (rotation == 360) {
                v.x = 0f
                v.y = 0f
            } else {
                throw RuntimeException("Unexpected rotation value=" + rotation)
            }
            // Degrees become radians here, e.g. 90 gives about 1.5708.
            content.rotation = (rotation.toDouble() * Math.PI / 180.0).toFloat()
            content.x = v.x
            content.y = v.y
            this@PhotoLandscapeView.width = texture.width
            this@PhotoLandscapeView.height = texture.height
            this@PhotoLandscapeView.setVectorScale(task.scale)
            val hasMask = maskBitmap8 != null
            val manifestWantSky = info.manifest.wantSky
            // Sky is wanted only if the manifest asks for it and there is a mask to show where the
            // land ends.
            this@PhotoLandscapeView.wantSky = manifestWantSky && hasMask
            this@PhotoLandscapeView.isReadyToTransform = true
            // Content built while detached is left unnested; doAfterAttach adds it on the next
            // attach.
            if (!isAttached) {
                return
            }
            this@PhotoLandscapeView.landPart.getContainer().addChild(content)
            afterContentNested()
            landscape.layout()
            (landscape.parent as RsBox).invalidate()
            this@PhotoLandscapeView.fadeIn()
        }
    }

    /**
     * Must only be called while a stub exists; a null stub throws.
     */
    private fun detachLandscapeStub() {
        landscapeStub?.dispose() ?: throw IllegalStateException("myLandscapeStub is null")
        landscapeStub = null
    }

    companion object {
        /**
         * Local folder for a remote landscape, named by the short id parsed from the URL.
         */
        fun getLandscapeDirForRemoteLandscape(landscapeUrl: String): File {
            val shortId = PhotoLandscape.parseShortId(landscapeUrl)
            val path = LandscapeServer.getLandscapeDirPath(shortId)
            return File(path)
        }

        fun createFileDownloadUri(landscapeUrl: String, fileName: String): String {
            val shortId = PhotoLandscape.parseShortId(landscapeUrl)
            return LandscapeServer.getFileUrl(shortId, fileName)
        }

        /**
         * Download of one landscape file from the server URL into the landscape's local folder,
         * both derived from the same short id.
         */
        fun createFileDownloadTask(landscapeUrl: String, fileName: String): FileDownloadTask {
            val url = this.createFileDownloadUri(landscapeUrl, fileName)
            val dir = this.getLandscapeDirForRemoteLandscape(landscapeUrl)
            return FileDownloadTask(url, dir)
        }
    }
}
