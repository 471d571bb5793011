/*
 * Draws a row of cloud sprites along the bottom of the box when the current or incoming weather
 * has one of three cloud values. A seed is drawn from the landscape time when clouds appear and
 * reset to NaN when they vanish. This lets randomise rebuild the same layout of picked, scaled,
 * flipped and tilted sprites on every validation. Validation then tints each sprite from the light
 * color and the distant mist cover, and sets alpha from the sky's light intensity.
 */
package yo.lib.gl.stage.sky.clouds

import yo.lib.mp.gl.landscape.sky.model.SkyDelta
import rs.lib.mp.math.RandomSequence
import rs.lib.mp.math.SeededRandom
import rs.lib.mp.display.ColorTransforms
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.Sprite
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.math.MathUtil
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.Sky
import yo.lib.gl.stage.sky.SkyBox

class HorizonCloudsBox(sky: Sky): SkyBox(sky) {
    private val content = DisplayContainer()
    /**
     * Built on first use from the ClassicSky atlas. The same sprites are reused on every layout,
     * so randomise resets their scale, rotation and position each time.
     */
    private val clouds by lazy { createClouds() }
    private var seed = Float.NaN

    init {
        addChild(content)
    }

    private var lightColor = 0xffffff

    private var cover = 0xffffff

    private fun updateClouds() {
        val weather = landscapeContext.getWeather()
        val sky = weather.sky
        val main = sky.clouds.getValue()
        val next = sky.nextClouds.getValue()
        val mainCloudy = "fair" == main ||
                "partlyCloudy" == main ||
                "mostlyCloudy" == main
        // Incoming clouds count only while the sky transition is unfinished, that is while
        // progress is not exactly 1.
        val nextCloudy = 1f != sky.getTransitionProgress() && ("fair" == next ||
                "partlyCloudy" == next ||
                "mostlyCloudy" == next)
        content.isVisible = mainCloudy || nextCloudy
        if (!content.isVisible) {
            // NaN means no layout yet, so the next time clouds appear a new seed is drawn.
            seed = Float.NaN
            return
        }

        if (seed.isNaN()) {
            val time = landscapeContext.getTimeMs()
            // Averages a time hash with the millisecond fraction; for example, time 12345 gives
            // 345/1000 = 0.345, so the seed is (hash + 0.345) / 2.
            seed = (MathUtil.hashRandom(time, 15f) + time % 1000 / 1000f) / 2
            invalidate()
        } else {
            invalidate()
        }
    }

    private fun updateLight() {
        val light = landscapeContext.light
        lightColor = light.getColor()
        val mist = landscapeContext.air
        cover = mist.distanceMistCover(4500f)
        for (i in 0 until content.children.size) {
            val cloud = content.getChildAt(i) as Sprite
            updateCloudColorTransform(cloud)
        }
    }

    private fun updateCloudColorTransform(cloud: Sprite) {
        var i1: Int
        var i2: Int
        var i3: Int
        var i4: Int
        // A vertical flip reverses vertex order, so the indices are swapped to keep the factor-1
        // tint on the same on-screen edge.
        val reflect = cloud.scaleY < 0
        if (reflect) {
            i1 = 2
            i2 = 3
            i3 = 0
            i4 = 1
        } else {
            i1 = 0
            i2 = 1
            i3 = 2
            i4 = 3
        }
        // The buffer v is rebuilt before each vertex pair: factor 1 for the first pair, factor 0
        // for the second.
        val v = ColorTransforms.get().v
        ColorUtils.buildLightTransform(v, lightColor, cover, 1f)
        cloud.setVertexColorTransform(i1, v)
        cloud.setVertexColorTransform(i2, v)
        ColorUtils.buildLightTransform(v, lightColor, cover, 0f)
        cloud.setVertexColorTransform(i3, v)
        cloud.setVertexColorTransform(i4, v)
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        updateClouds()
    }

    override fun doSkyChange(e: DeltaEvent) {
        val delta = e.delta as SkyDelta
        val contextDelta = delta.contextDelta
        if (delta.all) {
            updateClouds()
        } else if (contextDelta != null) {
            if (contextDelta.all || contextDelta.weather) {
                updateClouds()
            } else if (contextDelta.light) {
                // A light-only change just revalidates; randomise reruns with the unchanged seed,
                // so the layout stays put.
                invalidate()
            }
        }
    }

    override fun doValidate() {
        randomise(seed)
        updateLight()
        // Alpha goes from 0.2 at zero light intensity to 1.0 at intensity 1; for example, 0.5
        // gives 0.6.
        content.alpha = 0.2f + 0.8f * skyModel.lightIntensity
    }

    fun randomise(seed: Float) {
        content.removeChildren()
        val r = SeededRandom(seed)
        val clouds = clouds
        val n = clouds.size
        // Chooses which pooled sprite fills each slot, so at most n sprites are placed.
        val poolRnd = RandomSequence(n, n, seed)
        var dx = 0f
        if (n > 0) {
            var i = 0
            do {
                val cloud = clouds[poolRnd.next()]
                // Scale is 1 to 1.4. Each axis flips with about even odds, and the tilt is -10 to
                // 10 degrees converted to radians.
                val s = (1 + r.nextFloat() * 0.4).toFloat()
                cloud.scaleX = s
                cloud.scaleY = s
                if (r.nextFloat() > 0.5) cloud.scaleX = -cloud.scaleX
                if (r.nextFloat() > 0.5) cloud.scaleY = -cloud.scaleY
                cloud.rotation = ((r.nextFloat() * 20 - 10) * Math.PI / 180f).toFloat()
                // The cursor first moves by -0.2 to 0.8 sprite widths, so neighbours may overlap.
                // Placement stops as soon as the cursor passes the box width.
                dx += ((r.nextFloat() - 0.2) * cloud.width).toFloat()
                if (dx > width) break
                cloud.x = dx + cloud.width / 2
                val y = -(20 + 40 * r.nextFloat()).toFloat()
                // With the pivot at the centre, this lifts the sprite's bottom roughly 20 to 60 px
                // above the box bottom.
                cloud.y = height - cloud.height / 2 + y
                content.addChild(cloud)
                dx += cloud.width
                if (dx > width) break
                i++
            } while (i < n)
        }
    }

    private fun createClouds(): Array<Sprite> {
        // The cast requires a ClassicSky and throws for any other Sky.
        val sky = sky as ClassicSky
        val textureAtlas = sky.atlas
        val n = CLOUD_NAMES.size
        val array = ArrayList<Sprite>()
        for (i in 0 until n) {
            val texture = textureAtlas.getTexture(CLOUD_NAMES[i])
            val cloud = Sprite(texture)
            // A centred pivot makes flips and rotation happen in place around the sprite's middle.
            cloud.pivotX = cloud.width / 2
            cloud.pivotY = cloud.height / 2
            array.add(cloud)
        }
        return array.toTypedArray()
    }

    companion object {
        private val CLOUD_NAMES = arrayOf<String>("a1", "b", "c", "c2", "j")
    }
}
