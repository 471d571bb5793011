/*
 * Holds texture pixels in ByteBuffers. RsBitmap can drop its buffer once, and TextureUtil builds
 * an RsBitmap from an Android Bitmap, keeping one byte a pixel taken from its alpha or red
 * channel.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import java.nio.ByteBuffer

/** Pixels of an image held for a GL texture, off the Android bitmap. */
abstract class BitmapData(val width: Int, val height: Int)

/**
 * Pixels row by row from the top: one byte a pixel in the alpha and gray formats of
 * [TextureUtil], four (RGBA) in GL_RGBA.
 */
open class BitmapDataImpl(width: Int, height: Int, val format: Int, buffer: ByteBuffer?) : BitmapData(width, height) {
    var buffer: ByteBuffer? = buffer
        /**
         * Subclasses may clear it; RsBitmap sets it to null on release.
         */
        protected set
}

/** The pixels of a texture; [release] lets them go once the owner no longer needs them. */
class RsBitmap(width: Int, height: Int, format: Int, buffer: ByteBuffer) : BitmapDataImpl(width, height, format, buffer) {
    var isReleased = false
        private set

    fun release(owner: String) {
        // A second release does nothing.
        if (isReleased) return
        isReleased = true
        buffer = null
    }

    override fun toString(): String = "RsBitmap ${width}x$height, format=$format, released=$isReleased"
}

/**
 * Copies grayscale images (depth, parallax and water maps) into one-byte texture pixels: the
 * alpha of an alpha-only bitmap, else the gray level (the red channel).
 */
class TextureUtil private constructor() {

    /** The bitmap's alpha. */
    fun getAlphaFormat(): Int = GLES20.GL_ALPHA

    /** The bitmap's gray level. */
    fun getRgbFormat(): Int = GLES20.GL_LUMINANCE

    fun createTexture(bitmap: Bitmap, format: Int, name: String?): RsBitmap {
        val w = bitmap.width
        val h = bitmap.height
        // One int a pixel, w * h in all: a 4 by 2 bitmap gives 8 ints and then an 8-byte buffer.
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // a heap buffer: mask readers scan its array
        val buffer = ByteBuffer.allocate(w * h)
        val alpha = format == getAlphaFormat()
        // Any format other than the alpha one reads red, which is the gray level of a gray pixel.
        for (p in pixels) buffer.put((if (alpha) Color.alpha(p) else Color.red(p)).toByte())
        // Rewinds after the puts so readers start at the first pixel.
        buffer.position(0)
        return RsBitmap(w, h, format, buffer)
    }

    companion object {
        @JvmField
        val instance = TextureUtil()
    }
}
