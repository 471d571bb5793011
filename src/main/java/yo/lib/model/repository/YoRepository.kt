/*
 * Holds the app-wide repositories: the landscape database repository, made once, and the showcase
 * repository, made lazily and made again for each new context.
 */
package yo.lib.model.repository

import android.content.Context
import rs.lib.mp.ContextHolder
import yo.lib.model.landscape.LandscapeShowcaseRepository

/**
 * The app's repositories.
 */
object YoRepository {
    @JvmField
    val landscapeRepository = LandscapeRepository()

    private var showcase: LandscapeShowcaseRepository? = null
    private var showcaseContext: Context? = null

    /**
     * The landscape server's showcase and the user's state of its groups. It keeps them in the
     * app's files, so it belongs to the app's context (a new one gets its own).
     */
    val showcaseRepository: LandscapeShowcaseRepository
        @Synchronized get() {
            val context = ContextHolder.getContext()
            var repository = showcase
            // A different context object (compared by identity) gets a fresh repository that
            // replaces the old one. The getter is synchronized, so two threads asking at once get
            // the same instance.
            if (repository == null || showcaseContext !== context) {
                repository = LandscapeShowcaseRepository()
                showcase = repository
                showcaseContext = context
            }
            return repository
        }
}
