package app.mask

/**
 * What the sky-detection server answered for a photo: where the sky mask it made can be
 * downloaded. Kept so that a failed mask download can be retried without detecting again.
 */
class MaskResult(val maskUrl: String)
