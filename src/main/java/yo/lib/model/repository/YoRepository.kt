package yo.lib.model.repository

/**
 * The app's repositories.
 */
object YoRepository {
    @JvmField
    val landscapeRepository = LandscapeRepository()
}
