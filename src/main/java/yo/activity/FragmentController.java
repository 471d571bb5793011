/*
 * Holds one GlViewHolder, set once at construction, so other controllers can reach the fragment's
 * GL view through the fragment.
 */
package yo.activity;

/**
 * The parts of a host fragment's screen that other controllers reach: its GL view holder.
 */
public class FragmentController {
    private final GlViewHolder glViewHolder;

    public FragmentController(GlViewHolder glViewHolder) {
        this.glViewHolder = glViewHolder;
    }

    public final GlViewHolder getGlViewHolder() {
        return glViewHolder;
    }
}
