/*
 * Lists the stores a build can target, and PlatformInfo holds the current one.
 */
package yo.host.model

/** The store this build is published in. */
enum class AppStore {
    PLAY_STORE,
    BETA,
    SAMSUNG_APPS,
    AMAZON,
    APPLAND,
    HUAWEI,
    XIAOMI
}
