package yo.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import yo.app.R;

/**
 * The main screen: the landscape view with its controllers.
 */
public class MainFragment extends HostFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    /** The GL view goes under the fragment's other views. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GlViewHolder holder = new GlViewHolder(requireContext());
        ((ViewGroup) view).addView(holder.glView, 0);
        setController(new FragmentController(holder));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getController() != null) {
            getController().getGlViewHolder().glView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (getController() != null) {
            getController().getGlViewHolder().glView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (getController() != null) {
            getController().getGlViewHolder().dispose();
            setController(null);
        }
        super.onDestroyView();
    }
}
