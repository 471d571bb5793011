/*
 * Immutable load state: an int code plus data for success or an error for failure, while empty and
 * loading carry neither. The constructor is private, so instances come only from the Companion
 * factories. The is methods and getState test the same code, so each instance reads as exactly one
 * state.
 */
package yo.host.ui.landscape.repository;

/**
 * Data that loads from the landscape server: nothing asked yet, loading, loaded (with its data)
 * or failed (with its error). The organizer's showcase shows its state.
 */
public final class LoadResult<T> {
    /**
     * A static instance, so Java callers write LoadResult.Companion.success(x) with the same
     * syntax Kotlin callers of a companion object use.
     */
    public static final Companion Companion = new Companion();

    /**
     * States are the codes 0 to 3, and getState returns one of these.
     */
    public static final int EMPTY = 0;
    public static final int LOADING = 1;
    public static final int SUCCESS = 2;
    public static final int ERROR = 3;

    private final int state;
    private final T data;
    private final Throwable error;

    private LoadResult(int state, T data, Throwable error) {
        this.state = state;
        this.data = data;
        this.error = error;
    }

    public int getState() {
        return state;
    }

    public T getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isEmpty() {
        return state == EMPTY;
    }

    public boolean isLoading() {
        return state == LOADING;
    }

    public boolean isSuccess() {
        return state == SUCCESS;
    }

    public boolean isError() {
        return state == ERROR;
    }

    @Override
    public String toString() {
        // The error is appended only when present; a success holding a list prints as
        // LoadResult(2, [..]).
        return "LoadResult(" + state + ", " + data + (error != null ? ", " + error : "") + ")";
    }

    /**
     * Its private constructor keeps the static field above as the only instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public <T> LoadResult<T> empty() {
            return new LoadResult<>(EMPTY, null, null);
        }

        public <T> LoadResult<T> loading() {
            return new LoadResult<>(LOADING, null, null);
        }

        public <T> LoadResult<T> success(T data) {
            return new LoadResult<>(SUCCESS, data, null);
        }

        public <T> LoadResult<T> error(Throwable error) {
            return new LoadResult<>(ERROR, null, error);
        }
    }
}
