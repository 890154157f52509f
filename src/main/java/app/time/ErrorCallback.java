package app.time;

/**
 * Told when a task sync has failed.
 */
public interface ErrorCallback {
    void onError(Throwable error);
}
