package yo.host.model

/** Which store this build is for; the Application sets it at start. */
object PlatformInfo {
    @JvmField
    var store: AppStore = AppStore.PLAY_STORE

    /** The same value as [store], under the name the Java callers use. */
    @JvmStatic
    var appStore: AppStore
        get() = store
        set(value) {
            store = value
        }
}
