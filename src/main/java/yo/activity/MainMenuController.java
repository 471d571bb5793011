/*
 * Adds the action bar item, builds the overflow dialog and turns chosen ids into actions: share,
 * or opening a screen through startScreen, which marks screenOpen. Dialog rows call onItemSelected
 * with their ids, so the action bar and the dialog share one dispatch. onActivityResult takes only
 * the two request codes this class issues. onResume uses screenOpen to ask for an interstitial
 * once after the user returns.
 */
package yo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import rs.lib.mp.Log2;
import rs.lib.mp.locale.Localization;
import yo.app.R;
import yo.app.view.ads.InterstitialController;
import yo.host.HostApp;
import yo.host.billing.PurchaseLauncher;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SubscriptionSettingsActivity;
import yo.lib.mp.model.location.LocationModel;

/**
 * The main screen's menu: the action bar's overflow item opens the list of
 * {@link OverflowMenuAdapter}, whose rows open the selected location's properties, the landscape
 * organizer, the alarm clock, the purchase screen (while the app isn't unlocked) or the
 * subscription settings (while a subscription is held), and Share. When the user comes back from
 * a screen it opened, an interstitial is asked for.
 */
class MainMenuController {
    static final int RC_LOCATION_PROPERTIES = 19;
    static final int RC_LANDSCAPE_ORGANIZER = 20;

    private final MainFragment fragment;
    /**
     * Set when the menu starts a screen or the purchase flow and cleared by the next onResume, so
     * an interstitial is asked for at most once per opened screen.
     */
    private boolean screenOpen;

    MainMenuController(MainFragment fragment) {
        this.fragment = fragment;
    }

    void onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.overflow_action, Menu.NONE, Localization.get("Menu"));
        item.setIcon(R.drawable.abc_ic_menu_overflow_material);
        // SHOW_AS_ACTION_ALWAYS keeps the item as an icon on the bar rather than in the system
        // overflow.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /** The overflow item opens the list (once the host model is loaded); a row's id opens its screen. */
    boolean onItemSelected(int id) {
        if (id == R.id.overflow_action) {
            // The dialog's rows depend on the host model's unlock and billing state, so it opens
            // only after the load; the dialog that open returns is not kept.
            HostApp.getInstance().requestLoad(this::open);
        } else if (id == R.id.share_action) {
            fragment.getShareController().share();
        } else if (id == R.id.location_properties_action) {
            LocationModel model = HostApp.getInstance().getModel().getLocationModel();
            String locationId = model.getSelectedId();
            Intent intent = new Intent(fragment.requireContext(), LocationPropertiesActivity.class)
                    .putExtra("extra_location_id", locationId)
                    .putExtra("extra_is_home", locationId.equals(model.getHomeId()));
            startScreen(intent, RC_LOCATION_PROPERTIES);
        } else if (id == R.id.landscapes_action) {
            LocationModel model = HostApp.getInstance().getModel().getLocationModel();
            String locationId = model.getSelectedId();
            Intent intent = new Intent(fragment.requireContext(), LandscapeOrganizerActivity.class)
                    .putExtra("locationId", locationId)
                    .putExtra("resolvedLocationId", model.getLocationId())
                    .putExtra("selectedLandscapeId", HostApp.getInstance().getLandscapeHost().getLandscapeIdForLocation(locationId));
            startScreen(intent, RC_LANDSCAPE_ORGANIZER);
        } else if (id == R.id.alarm_clock_action) {
            // Request code 0 starts the screen without expecting a result; only the two RC_ codes
            // come back to onActivityResult.
            startScreen(new Intent(fragment.requireContext(), AlarmListActivity.class), 0);
        } else if (id == R.id.purchase_action) {
            // Purchase goes through PurchaseLauncher rather than startScreen, but marks screenOpen
            // the same way.
            screenOpen = true;
            PurchaseLauncher.launch(fragment.requireContext(), 0);
        } else if (id == R.id.subscription_action) {
            startScreen(new Intent(fragment.requireContext(), SubscriptionSettingsActivity.class), 0);
        } else {
            // Unknown ids return false, so MainFragment passes them on to the superclass.
            return false;
        }
        return true;
    }

    private AlertDialog open() {
        Activity activity = fragment.getActivity();
        // The load callback may run after the fragment left its activity or while the activity is
        // finishing; then no dialog is shown and null is returned.
        if (activity == null || activity.isFinishing()) return null;
        OverflowMenuAdapter adapter = new OverflowMenuAdapter(activity, createItems());
        return new AlertDialog.Builder(activity)
                .setAdapter(adapter, (dialog, which) -> onItemSelected((int) adapter.getItemId(which)))
                .show();
    }

    private ArrayList<OverflowMenuItem> createItems() {
        HostApp app = HostApp.getInstance();
        ArrayList<OverflowMenuItem> items = new ArrayList<>();
        // Rows are built fresh on each open, so they follow the current state; for example, an
        // unlocked app with a subscription gets five rows: properties, landscapes, alarm clock,
        // subscription and share.
        if (!app.getModel().getServerState().isUnlocked()) {
            items.add(new OverflowMenuItem(R.id.purchase_action, 3, Localization.get("Get Full Version")));
        }
        items.add(new OverflowMenuItem(R.id.location_properties_action, 0, Localization.get("Location Properties")));
        items.add(new OverflowMenuItem(R.id.landscapes_action, 0, Localization.get("Landscapes")));
        items.add(new OverflowMenuItem(R.id.alarm_clock_action, 0, Localization.get("Alarm Clock")));
        if (app.getBillingModel().getSubscriptionModel().getHasSubscription()) {
            items.add(new OverflowMenuItem(R.id.subscription_action, 0, Localization.get("Subscription")));
        }
        items.add(new OverflowMenuItem(R.id.share_action, 0, Localization.get("Share")));
        return items;
    }

    private void startScreen(Intent intent, int requestCode) {
        screenOpen = true;
        if (requestCode == 0) {
            fragment.startActivity(intent);
        } else {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * A location's properties came back: a new home is shown (the selection goes back to the
     * home), and a change or a new name is announced, so the main screen shows the location, its
     * landscape and weather anew. A landscape chosen in the organizer opens at the selected
     * location.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other codes return false so HostFragment handles them; the two handled codes return true
        // even when the result is cancelled or carries no data.
        if (requestCode != RC_LOCATION_PROPERTIES && requestCode != RC_LANDSCAPE_ORGANIZER) return false;
        if (resultCode != Activity.RESULT_OK || data == null) return true;
        // A landscape id from the organizer goes to the guide controller; a missing id changes
        // nothing.
        if (requestCode == RC_LANDSCAPE_ORGANIZER) {
            String landscapeId = data.getStringExtra("selectedLandscapeId");
            Log2.info("MainMenuController: landscape chosen, " + landscapeId);
            if (landscapeId != null) fragment.getGuideController().selectLandscape(landscapeId);
            return true;
        }
        boolean changed = data.getBooleanExtra("exta_location_changed", false);
        boolean renamed = data.getBooleanExtra("extra_location_renamed", false);
        Log2.info("MainMenuController: location properties closed, changed=" + changed + ", renamed=" + renamed);
        LocationModel model = HostApp.getInstance().getModel().getLocationModel();
        // Clearing the current location id happens only on a change, not on a rename alone.
        if (changed) model.getCurrent().setLocationId(null);
        // For example, changed=false with renamed=true skips the reset above but still invalidates
        // and reapplies the model.
        if (changed || renamed) {
            model.invalidate();
            model.apply();
        }
        return true;
    }

    /** The user came back to the main screen from a screen the menu opened. */
    void onResume() {
        if (!screenOpen) return;
        screenOpen = false;
        InterstitialController interstitial = fragment.getApp().getInterstitialController();
        // screenOpen is already cleared, so with no interstitial controller nothing is shown for
        // this return.
        if (interstitial != null) interstitial.requestShow();
    }
}
