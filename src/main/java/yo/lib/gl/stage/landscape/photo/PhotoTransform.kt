package yo.lib.gl.stage.landscape.photo

/**
 * How a photo landscape is framed for one screen orientation: its zoom and the pan of its
 * centre.
 */
class PhotoTransform() {
    class Pan(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f)

    var scale = 1f
    private val pan = Pan()

    constructor(other: PhotoTransform) : this() {
        setContent(other)
    }

    fun getPan(): Pan = pan

    fun setContent(other: PhotoTransform) {
        scale = other.scale
        pan.x = other.pan.x
        pan.y = other.pan.y
    }
}
