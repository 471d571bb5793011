/*
 * Hosts LocationPropertiesFragment in a container made in code, passing it the activity's intent
 * extras as arguments. The back key goes to the fragment first, and it ends the activity itself
 * when it finishes. The fragment is added only on first creation and is found again by container
 * id afterwards.
 */
package yo.host.ui.location.properties;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the properties screen of one location (extras "extra_location_id", "extra_is_home");
 * back goes to the screen, which ends the activity with its result.
 */
public class LocationPropertiesActivity extends AppCompatActivity {
    /**
     * The same id places the fragment and finds it in getFragment. Both must use this value.
     */
    private static final int CONTAINER_ID = 0x7f0f1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        // After recreation the fragment manager restores the fragment itself. Adding one here as
        // well would stack a second copy in the container.
        if (savedInstanceState == null) {
            LocationPropertiesFragment fragment = new LocationPropertiesFragment();
            fragment.setArguments(getIntent().getExtras());
            // commitNow adds the fragment before onCreate returns, so getFragment can find it
            // right away.
            getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, fragment).commitNow();
        }
    }

    public LocationPropertiesFragment getFragment() {
        return (LocationPropertiesFragment) getSupportFragmentManager().findFragmentById(CONTAINER_ID);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        LocationPropertiesFragment fragment = getFragment();
        // A true return means the fragment handled back, and the activity stays open.
        if (fragment != null && fragment.doBackPressed()) return;
        super.onBackPressed();
    }
}
