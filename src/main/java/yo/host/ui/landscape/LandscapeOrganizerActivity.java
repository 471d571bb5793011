/*
 * Builds a bare container in code and puts the fragment in it, with the intent's extras as the
 * fragment's arguments. The fragment does the work and ends the screen through finishWith. choose,
 * onItemClick and getCategories let outside callers reach it. Back goes to the fragment first.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import rs.lib.mp.locale.Localization;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;

/**
 * The landscape organizer opened to choose a landscape (extras "locationId",
 * "resolvedLocationId", "selectedLandscapeId", "extra_landscape_selection_mode"): it shows
 * [LandscapeOrganizerFragment], whose view model lists the categories of the repositories with
 * their cards, the chosen landscape first as "Default (name)"; the chosen landscape comes back as
 * "selectedLandscapeId".
 */
public class LandscapeOrganizerActivity extends AppCompatActivity {
    private LandscapeOrganizerFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localization.translate("Landscapes"));
        FrameLayout container = new FrameLayout(this);
        // A fixed id, so that after recreation the restored fragment is found in the same
        // container.
        container.setId(android.R.id.content + 1);
        setContentView(container);
        if (savedInstanceState == null) {
            fragment = new LandscapeOrganizerFragment();
            Bundle arguments = getIntent().getExtras();
            fragment.setArguments(arguments != null ? arguments : new Bundle());
            // commitNow adds the fragment at once instead of on a later pass. On recreation the
            // fragment manager restores it with its saved arguments, so none is added twice.
            getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        } else {
            fragment = (LandscapeOrganizerFragment) getSupportFragmentManager().findFragmentById(container.getId());
        }
    }

    public LandscapeOrganizerFragment getFragment() {
        return fragment;
    }

    public List<CategoryViewItem> getCategories() {
        // Reads the fragment's view model, which exists only once the fragment's view has been
        // created.
        return fragment.getViewModel().getCategoriesLive().getValue();
    }

    /** A disabled card (an expired trial) is not chosen. */
    public void onItemClick(LandscapeItem item) {
        fragment.onItemClick(item);
    }

    /** Ends the organizer with the chosen landscape. */
    public void choose(String landscapeId) {
        Intent result = new Intent();
        result.putExtra("selectedLandscapeId", landscapeId);
        // Returns RESULT_OK with the id under "selectedLandscapeId", the same key the fragment's
        // finishWith uses.
        finishWith(RESULT_OK, result);
    }

    void finishWith(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets Back first, for example to leave selection mode; only when it declines
        // does the activity handle it.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
