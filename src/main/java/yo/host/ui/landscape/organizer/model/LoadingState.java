/*
 * An immutable progress description that view models post to LiveData.
 */
package yo.host.ui.landscape.organizer.model;

/** The organizer's progress view: shown or not, with an optional text. */
public final class LoadingState {
    /**
     * Shared hidden state with no text, used to clear the progress view.
     */
    public static final LoadingState NONE = new LoadingState(false);

    public final boolean isLoading;
    public final String text;

    public LoadingState(boolean isLoading) {
        this(isLoading, null);
    }

    public LoadingState(boolean isLoading, String text) {
        this.isLoading = isLoading;
        this.text = text;
    }
}
