/*
 * Binds a Landscape to a LandscapeHost built over the shared LandscapeContext and keeps that host
 * in step with outside state. attach sets the stage UI theme, copies its font styles into the
 * context and creates the host, then hooks landscape host events, landscape switches, parallax
 * monitor changes and option changes; detach unhooks them and marks the controller disposed.
 * Settings and parallax values are handed to the host's thread controller before they touch the
 * host context. Subclasses react through onLandscapeChanged and onSettingsApplied, and pause
 * requests are counted so nested callers share one play state.
 */
package app.landscape

import app.weather.thunder.LandscapeContext
import rs.lib.mp.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.StageRenderer
import yo.host.HostApp
import yo.host.model.options.PreferenceStore
import yo.host.parallax.ParallaxMonitor
import yo.lib.gl.stage.LandscapeHost
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.MpLandscape
import yo.lib.model.repository.Options
import rs.lib.mp.thread.ThreadController
import yo.lib.gl.ui.app.SimpleTheme as LandscapeUiTheme

abstract class LandscapeController(val context: LandscapeContext) {
    lateinit var host: LandscapeHost
    private var landscape: Landscape? = null
    private var attached = false
    /**
     * Net number of outstanding requestPause calls; play resumes only when releasePause brings it
     * to zero or below.
     */
    private var pauseCounter = 0
    /**
     * Set only through setHostSettings; attach wires parallax only if this is already non-null, so
     * setHostSettings must come before attach.
     */
    private var hostSettings: ParallaxMonitor? = null
    protected var disposed = false
        private set
    private val hostEventListener = LandscapeHostListener()

    /**
     * Moves the host-event hook from the previous landscape to the one the host now holds, so only
     * the current MpLandscape feeds hostEventListener, then lets the subclass react.
     */
    private val landscapeSwitchListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val oldLandscape = landscape
            if (oldLandscape is MpLandscape) {
                oldLandscape.onHostEvent?.remove(hostEventListener)
            }
            landscape = host.getLandscape()
            val newHostEvent = landscape
            if (newHostEvent is MpLandscape) {
                newHostEvent.onHostEvent?.add(hostEventListener)
            }
            onLandscapeChanged()
        }
    }

    private val contextListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Monitor changes are posted to the engine's thread controller, so the rotation is
            // read and applied on that thread.
            host.getContext().getEngine().getThreadController().post { updateParallaxFromHost() }
        }
    }

    protected abstract fun onLandscapeChanged()

    private val optionsListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Option changes that arrive after detach are ignored.
            if (disposed) return

            applySettings()
        }
    }

    private fun updateParallaxFromHost() {
        val hostSettings = hostSettings ?: throw IllegalStateException("Required value was null.")
        val parallax = hostSettings.getRotation()
        // With parallax disabled the view is reset to zero rotation even while paused; with it
        // enabled, rotation follows the monitor only while the host is playing.
        if (!host.getContext().isParallaxEnabled()) {
            applyParallax(0f, 0f)
            return
        }
        if (!host.isPlay()) {
            return
        }
        applyParallax(parallax.x, parallax.y)
    }

    open fun attach(landscape: Landscape) {
        attached = true
        val cr = context.renderer as StageRenderer
        val stage = cr.stage ?: throw IllegalStateException("Required value was null.")
        val uiManager = stage.getUiManager()
        val tfs = LandscapeUiTheme(uiManager)
        uiManager.setTheme(tfs)
        context.mediumFontStyle = tfs.getMediumFontStyle()
        context.smallFontStyle = tfs.getSmallFontStyle()
        host = LandscapeHost(context)
        host.setLandscape(landscape)
        this.landscape = landscape
        if (landscape is MpLandscape) {
            landscape.onHostEvent?.add(hostEventListener)
        }
        host.onLandscapeSwitch.add(landscapeSwitchListener)
        val hostSettings = hostSettings
        if (hostSettings != null) {
            updateParallaxFromHost()
            hostSettings.onChange.addListener(contextListener)
        }
        // Deferred to the main thread: settings are applied once before the options listener is
        // added, and later option changes reapply them.
        ThreadController.main().invokeLater {
            applySettings()
            Options.getRead().onChange.addListener(optionsListener)
        }
    }

    private fun applySettings() {
        // Values are read on the calling thread and captured into the posted task, which writes
        // them into the host context on the host's thread. Parallax is on only when both the
        // remote flag and the user preference are true.
        val config = HostApp.getInstance().getRemoteConfig()
        val magic = PreferenceStore.isMagicEnabled()
        val parallax = config.getBoolean("photo_landscape_magic_parallax") && PreferenceStore.isParallaxEnabled()
        val medMaskPercent = config.medMaskPercent
        host.getThreadController().post(object : Runnable {
            override fun run() {
                val context = host.getContext()
                context.setMagicEnabled(magic)
                context.setParallaxEnabled(parallax)
                context.medMaskPercent = medMaskPercent
                onSettingsApplied()
            }
        })
    }

    protected abstract fun onSettingsApplied()

    open fun detach() {
        // Set first so a pending options callback stops applying settings.
        disposed = true
        // Only attach registers these listeners, so without it there is nothing to remove from the
        // host or the options.
        if (this.attached) {
            host.onLandscapeSwitch.remove(landscapeSwitchListener)
            hostSettings?.run {
                onChange.removeListener(contextListener)
                hostSettings = null
            }
            if (Options.getRead().onChange.hasListener(optionsListener)) {
                Options.getRead().onChange.removeListener(optionsListener)
            }
        }
        // The landscape field holds the landscape passed to attach or the latest switch, and is
        // unhooked here.
        val hostEvent = landscape
        if (hostEvent is MpLandscape) {
            hostEvent.onHostEvent?.remove(hostEventListener)
            landscape = null
        }
    }

    fun releasePause() {
        // Must run on the host thread. Example: two requestPause calls take the counter 0, 1, 2
        // with play off; the first release leaves 1 and stays paused, the second reaches 0 and
        // resumes play.
        host.getThreadController().assertThread()
        pauseCounter--
        Log2.log("releasePause(), pauseCounter=$pauseCounter")
        if (pauseCounter <= 0) {
            host.setPlay(true)
        }
    }

    fun requestPause() {
        // Play is switched off on each request while the counter is non-negative; the counter
        // records nesting for releasePause.
        if (pauseCounter >= 0) {
            host.setPlay(false)
        }
        pauseCounter++
        Log2.log("requestPause(), pauseCounter=$pauseCounter")
    }

    fun setHostSettings(hostSettings: ParallaxMonitor?) {
        this.hostSettings = hostSettings
    }

    fun applyParallax(x: Float, y: Float) {
        // A zero-width view has no layout yet, so no rotation is set; a view that runs its own
        // parallax animation is left alone.
        val landscapeView = host.getLandscape().view
        if (landscapeView.getWidth() == 0) {
            return
        }
        if (landscapeView.isOwnParallaxAnimation()) return
        landscapeView.setParallaxRotation(x, y)
    }
}
