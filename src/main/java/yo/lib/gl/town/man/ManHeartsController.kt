/*
 * Animates hearts that float up from a man. start waits until the body has an armature, then one
 * heart appears at once and another follows every 1500 dt units. tick moves each heart up and
 * scales it larger. Once a heart passes a set height it fades out, and it is removed when its
 * alpha drops below zero. dispose detaches the listener and takes every heart off the man's
 * container.
 */
package yo.lib.gl.town.man

import yo.lib.gl.stage.CoreTexturesRepo
import rs.lib.mp.event.EventListener
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Sprite
import rs.lib.mp.math.RandomUtil

class ManHeartsController(private val man: Man) {
    private var ySpeed = 1f
    private var scaleSpeed = 1f
    private var baseY = 0f
    private var spawnTimer = -1f
    private var isRunning = false
    private val hearts = ArrayList<DisplayObject>()
    private val onArmatureChange: EventListener<Any?>

    init {
        // Motion is per dt unit: at vector scale 2 a heart rises 0.03 per unit. It grows by
        // 0.00005 scale per unit.
        ySpeed = 0.01f * man.landscapeVectorScale * 1.5f
        scaleSpeed = 0.00000005f * 1000
        onArmatureChange = object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                this@ManHeartsController.onArmatureReady()
            }
        }
    }

    private fun onArmatureReady() {
        // Negative y is upward, so hearts start 30 scaled units above the man's origin.
        baseY = -30 * man.landscapeVectorScale
        isRunning = true
        scheduleNextSpawn()
        spawn()
    }

    private fun scheduleNextSpawn() {
        spawnTimer = 1500f
    }

    private fun spawn() {
        val vectorScale = man.landscapeVectorScale
        // Throws if the texture set is not loaded yet.
        val alroVio = checkNotNull(CoreTexturesRepo.get(man.landscapeView.getRenderer()).getAlroVioTask().alroVio)
        val sprite = alroVio.buildDobForKey("Heart") as Sprite
        // Each heart is centred horizontally and scaled to 0.8 of the vector scale. It is offset
        // up to ±4 scaled units sideways and starts 4 units above baseY.
        sprite.setPivotX(sprite.getWidth() / 2)
        sprite.setScaleX(vectorScale * 0.8f)
        sprite.setScaleY(vectorScale * 0.8f)
        man.getContainer().addChild(sprite)
        hearts.add(sprite)
        sprite.setAlpha(RandomUtil.nextFloat(0.5f, 1f))
        sprite.setX(RandomUtil.nextFloat(-4f, 4f) * vectorScale)
        sprite.setY(baseY - 4 * vectorScale)
    }

    fun start() {
        var body = man.body
        // If the armature already exists the hearts start now; otherwise they wait for the body's
        // armature-change event.
        if (body.getCurrentArmature() != null) {
            onArmatureReady()
        } else {
            body.onArmatureChange.add(onArmatureChange)
        }
    }

    fun tick(dt: Long) {
        if (!isRunning) return
        var vectorScale = man.landscapeVectorScale

        var i = 0
        var count = hearts.size
        while (i < count) {
            val heart = hearts[i]
            heart.setY(heart.getY() - ySpeed * dt)
            val scale = heart.getScaleX() + scaleSpeed * dt
            heart.setScaleX(scale)
            heart.setScaleY(scale)
            // The random spawn alpha is replaced by 1 on the first tick.
            var alpha = 1f
            // Above decayY the alpha falls linearly over 20 scaled units. At scale 1, baseY is -30
            // and decayY is -70, so at y = -80 the alpha is (20 - 10) / 20 = 0.5; past -90 it is
            // negative and the heart is removed.
            val decayY = baseY - 40 * vectorScale
            if (heart.getY() < decayY) {
                val decayAmplitude = 20 * vectorScale
                val overY = decayY - heart.getY()
                alpha = (decayAmplitude - overY) / decayAmplitude
            }
            if (alpha < 0) {
                hearts.removeAt(i)
                // Stepping i and count back keeps the loop on the heart that shifted into slot i.
                i--
                count--
                man.getContainer().removeChild(heart)
                alpha = 0f
            }
            heart.setAlpha(alpha)

            i++
        }

        // A value of -1 means no spawn is pending.
        if (spawnTimer == -1f) return
        spawnTimer -= dt
        if (spawnTimer < 0) {
            spawn()
            spawnTimer = -1f
            scheduleNextSpawn()
        }

    }

    fun dispose() {
        // Removing the listener stops a later armature change from restarting the hearts after
        // disposal.
        man.body.onArmatureChange.remove(onArmatureChange)
        isRunning = false
        spawnTimer = -1f
        for (heart in hearts) {
            man.getContainer().removeChild(heart)
        }
        hearts.clear()
    }
}
