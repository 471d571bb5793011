/*
 * Creates StationsMapFragment with the intent's extras on first launch and finds the restored one
 * after recreation; back presses go to the fragment first.
 */
package yo.host.ui.weather.map;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import yo.app.R;

/**
 * Hosts the stations map, opened for a result by the current-weather settings with
 * StationsMapViewModel.createArguments as extras; it ends with "station_id".
 */
public class StationsMapActivity extends AppCompatActivity {
    private StationsMapFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stations_map_activity);
        // A null state means a first launch; after recreation the fragment manager has already
        // restored the fragment, so adding another would stack two.
        if (savedInstanceState == null) {
            fragment = new StationsMapFragment();
            fragment.setArguments(getIntent().getExtras());
            // commitNow attaches the fragment before onCreate returns.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();
        } else {
            fragment = (StationsMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    public StationsMapFragment getFragment() {
        return fragment;
    }

    @Override
    public void onBackPressed() {
        if (fragment != null && fragment.doBackPressed()) return;
        super.onBackPressed();
    }
}
