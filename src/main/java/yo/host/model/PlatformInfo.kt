/*
 * Keeps the build's store in two fields for different callers, and setAppStore assigns both so
 * that they stay equal.
 */
package yo.host.model

/**
 * Which store this build is for. The Java callers read [appStore], the Kotlin ones [store]: the
 * same value under two names, so it is set through [setAppStore].
 */
object PlatformInfo {
    @JvmField
    var store: AppStore = AppStore.PLAY_STORE

    @JvmField
    var appStore: AppStore = AppStore.PLAY_STORE

    @JvmStatic
    fun setAppStore(value: AppStore) {
        store = value
        appStore = value
    }
}
