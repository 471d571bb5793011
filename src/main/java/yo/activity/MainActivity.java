package yo.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import yo.app.R;

/**
 * The launcher activity: hosts the main fragment.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new MainFragment())
                    .commitNow();
        }
    }
}
