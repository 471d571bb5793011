/*
 * Holds the edition and the licence flags, and derives the unlock and ad decisions from them.
 * Every setter returns early on an unchanged value and otherwise dispatches one "change" event.
 * applyEdition also marks the state ready even when the edition is unchanged. onChange and changed
 * are a single dispatcher.
 */
package yo.host.model

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * The licence state of the app: which edition it runs as. Listeners of [onChange] hear of
 * every change.
 */
class HostModelState {
    @JvmField
    val onChange = EventDispatcher<Event>()

    /** The same dispatcher as [onChange], under the name the organizer listens on. */
    @JvmField
    val changed = onChange

    var edition = HostModel.AppEdition.UNLIMITED
        private set

    fun applyEdition(value: HostModel.AppEdition) {
        // Ready is set before the equality check, and setting it alone sends no event.
        isReady = true
        if (edition == value) return
        edition = value
        onChange.dispatch(Event("change"))
    }

    fun isPremiumEdition(): Boolean = edition == HostModel.AppEdition.UNLIMITED

    /** Premium content is open: the unlimited edition, or a paid licence. */
    fun isUnlocked(): Boolean = isPremiumEdition() || adsRemoved

    /** Premium landscapes are locked (with their trial days) unless premium content is open. */
    fun isPremiumEnabled(): Boolean = !isUnlocked()

    /** Bundled premium landscapes are open once premium content is. */
    fun isNativeAllowed(): Boolean = isUnlocked()

    /** The state holds the loaded model's edition. */
    var isReady = false
        private set

    /** A licence check is under way. */
    var isBusy = false
        set(value) {
            // The busy and paused flags notify like the others, so listeners see every flag change
            // through the same event.
            if (field == value) return
            field = value
            onChange.dispatch(Event("change"))
        }

    /** The app is paused in the background; no ads then. */
    var isPaused = false
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(Event("change"))
        }

    /**
     * Set by setAdsRemoved, this flag both opens premium content and blocks ads. For example, a
     * free edition with a licence has isUnlocked true and isAdsAllowed false.
     */
    private var adsRemoved = false

    /**
     * Ads that are held back still count as present: hasAds stays true, and only isAdsAllowed
     * turns false.
     */
    private var adsPaused = false

    /** The free edition shows ads. */
    fun hasAds(): Boolean = edition == HostModel.AppEdition.FREE

    /** A paid licence removes the ads. */
    fun isAdsRemoved(): Boolean = adsRemoved

    fun setAdsRemoved(value: Boolean) {
        if (adsRemoved == value) return
        adsRemoved = value
        onChange.dispatch(Event("change"))
    }

    /** Ads are held back for a while (after a reward, say). */
    fun isAdsPaused(): Boolean = adsPaused

    fun setAdsPaused(value: Boolean) {
        if (adsPaused == value) return
        adsPaused = value
        onChange.dispatch(Event("change"))
    }

    /** Premium content is open to the user: the unlimited edition or a paid licence. */
    fun hasLicense(): Boolean = isUnlocked()

    fun isPremium(): Boolean = isUnlocked()

    /** Ads may show now: the free edition, not removed by a licence, not held back. */
    fun isAdsAllowed(): Boolean = hasAds() && !adsRemoved && !adsPaused
}
