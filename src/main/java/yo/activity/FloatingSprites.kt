/*
 * Animates a one-shot burst of floating sprites driven by the landscape ticker. It subscribes to
 * ticks on its first stage add. Each tick advances elapsed time, releases sprites that are due,
 * moves and fades each live sprite by its own phase, and removes finished ones. Once all count
 * sprites are released and none remain, it unsubscribes, leaves its parent and disposes itself.
 * setX and setY move the release area, not the container.
 */
package yo.activity

import app.weather.thunder.LandscapeContext
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.app.LandscapeLibrary
import kotlin.random.Random

/**
 * A short burst of sprites (hearts...) of one UI symbol floating up through an area: once on the
 * stage it releases [count] of them at random places and times over the first half of its
 * lifetime; each rises, at a random scale between the minimum and maximum, fading in to the
 * maximum alpha and out again. When the last is gone the burst leaves its parent and is disposed.
 */
class FloatingSprites(private val context: LandscapeContext) : DisplayContainer() {
    /**
     * Start time and position are kept so each tick computes the position from scratch rather than
     * adding to it.
     */
    private class Item(val dob: DisplayObject, val startMs: Long, val x: Float, val y: Float, val rise: Float)

    private var spriteName = ""
    private var areaX = 0f
    private var areaY = 0f
    private var areaWidth = 0f
    private var areaHeight = 0f
    private var minScale = 1f
    private var maxScale = 1f
    private var maxAlpha = 1f
    /**
     * Total ms of the burst: releases are spread over the first half and each sprite lives half,
     * so the last sprite ends just before the full lifetime.
     */
    private var lifetime = 3000L
    private var count = 5
    private val items = ArrayList<Item>()
    private var elapsedMs = 0L
    private var released = 0
    /**
     * Guards the ticker subscription, so a second stage add neither adds the listener twice nor
     * restarts the burst.
     */
    private var started = false
    private val random = Random(System.nanoTime())

    private val onTick = EventListener<Event> { tick() }

    fun getSpriteName(): String = spriteName
    fun setSpriteName(value: String) { spriteName = value }
    /**
     * Stores the area origin; the container's own position is left unchanged.
     */
    override fun setX(x: Float) { areaX = x }
    override fun setY(y: Float) { areaY = y }
    fun setWidth(value: Float) { areaWidth = value }
    fun setHeight(value: Float) { areaHeight = value }
    fun getMinScale(): Float = minScale
    fun setMinScale(value: Float) { minScale = value }
    fun setMaxScale(value: Float) { maxScale = value }
    fun setMaxAlpha(value: Float) { maxAlpha = value }
    fun setLifetime(ms: Long) { lifetime = ms }
    fun setCount(value: Int) { count = value }

    /** The sprites floating now. */
    fun getSpriteCount(): Int = items.size

    override fun doStageAdded() {
        super.doStageAdded()
        if (!started) {
            started = true
            context.ticker.onTick.add(onTick)
        }
    }

    private fun itemLifetime(): Long = lifetime / 2

    private fun tick() {
        elapsedMs += context.ticker.deltaMs
        // release the next sprites due, spread over the first half of the lifetime
        while (released < count && elapsedMs >= released * (lifetime / 2) / count) {
            release()
        }
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // Phase runs from 0 to 1 over the sprite's own lifetime, which is half the burst
            // lifetime.
            val phase = ((elapsedMs - item.startMs).toFloat() / itemLifetime()).coerceIn(0f, 1f)
            // At phase 1 the sprite has moved by rise, which is half the area height.
            item.dob.y = item.y - item.rise * phase
            // Alpha ramps up to maxAlpha over the first 20% of the phase, then down to 0 at phase
            // 1; at phase 0.6 it is maxAlpha * 0.5.
            item.dob.alpha = maxAlpha * if (phase < 0.2f) phase / 0.2f else (1f - phase) / 0.8f
            if (phase >= 1f) {
                removeChild(item.dob)
                item.dob.dispose()
                iterator.remove()
            }
        }
        // Ends once every release has happened and the last live sprite is gone.
        if (released >= count && items.isEmpty()) finish()
    }

    private fun release() {
        // Counted before the sprite is created, so a symbol that yields no sprite still uses up a
        // release and the burst can end.
        released++
        val dob = LandscapeLibrary.getInstance().coreTexturesRepo.getUiTextures().alroVio?.create(spriteName) ?: return
        val scale = minScale + (maxScale - minScale) * random.nextFloat()
        dob.scaleX = scale
        dob.scaleY = scale
        dob.alpha = 0f
        val x = areaX + areaWidth * random.nextFloat()
        // Start y lies in the second half of the area's height; rising by half the height moves
        // the sprite into the first half by the end.
        val y = areaY + areaHeight * (0.5f + 0.5f * random.nextFloat())
        dob.x = x
        dob.y = y
        addChild(dob)
        items.add(Item(dob, elapsedMs, x, y, areaHeight / 2))
    }

    private fun finish() {
        context.ticker.onTick.remove(onTick)
        // Leaves the parent before disposing.
        parent?.removeChild(this)
        dispose()
    }

    override fun doDispose() {
        // Unsubscribes here too, so disposing early also stops the ticks.
        context.ticker.onTick.remove(onTick)
        super.doDispose()
    }
}
