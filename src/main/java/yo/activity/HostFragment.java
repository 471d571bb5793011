package yo.activity;

import androidx.fragment.app.Fragment;

/**
 * The fragment that hosts the app's screen; {@link MainFragment} is the one the app shows.
 */
public abstract class HostFragment extends Fragment {
}
