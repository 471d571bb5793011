/*
 * Immutable load state like LoadResult but without an error object, so a failure carries neither
 * data nor a cause. The status codes are private, so callers test the is methods, and the static
 * factories are the only way to build one.
 */
package yo.host.ui.landscape.repository;

/**
 * Data that loads: loading, loaded (with its data) or failed.
 */
public final class Resource<T> {
    private static final int LOADING = 0;
    private static final int SUCCESS = 1;
    private static final int ERROR = 2;

    private final int status;
    private final T data;

    private Resource(int status, T data) {
        this.status = status;
        this.data = data;
    }

    public static <T> Resource<T> loading() {
        return new Resource<>(LOADING, null);
    }

    public static <T> Resource<T> success(T data) {
        return new Resource<>(SUCCESS, data);
    }

    public static <T> Resource<T> error() {
        return new Resource<>(ERROR, null);
    }

    public boolean isLoading() {
        return status == LOADING;
    }

    public boolean isSuccess() {
        return status == SUCCESS;
    }

    public boolean isError() {
        return status == ERROR;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        // The status is printed as a word, for example Resource(success, [a, b]).
        return "Resource(" + (status == LOADING ? "loading" : status == SUCCESS ? "success" : "error") + ", " + data + ")";
    }
}
