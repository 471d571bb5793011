/*
 * Builds intents for the subscription screen, either on a promo page or in sale mode, and starts
 * them through one helper. The lifetime licence opens the store page by its address instead.
 */
package yo.host.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import rs.lib.android.system.UrlLauncher
import yo.activity.subscription.SubscriptionActivity

/** Opens the purchase screens: the subscription screen, or the lifetime licence in the store. */
object PurchaseLauncher {
    /** The paid edition's store page, where the lifetime licence is bought. */
    const val LIFETIME_URL = "https://play.google.com/store/apps/details?id=com.example.weather"

    /** Opens the subscription screen on promo page [pageIndex]. */
    @JvmStatic
    fun launch(context: Context, pageIndex: Int) {
        start(context, createIntent(context).putExtra("pageIndex", pageIndex))
    }

    /**
     * Opens the subscription screen in sale mode; [reminder] shows the "Remind Me Later" box, as
     * when a sale reminder opens it rather than the user.
     */
    @JvmStatic
    fun launch(context: Context, reminder: Boolean) {
        start(context, createIntent(context).putExtra("saleMode", true).putExtra("reminder", reminder))
    }

    @JvmStatic
    fun open(activity: Activity, pageIndex: Int) {
        // This is the same as launch with a page index, for callers that hold an activity.
        launch(activity, pageIndex)
    }

    /** The lifetime licence: the store page of the paid edition. */
    @JvmStatic
    fun launch(activity: Activity) {
        // The activity isn't used, because UrlLauncher opens the page on its own.
        UrlLauncher.open(LIFETIME_URL)
    }

    private fun createIntent(context: Context): Intent = Intent(context, SubscriptionActivity::class.java)

    private fun start(context: Context, intent: Intent) {
        // Android requires a new task when an activity is started from a context that isn't an
        // activity, and throws otherwise.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
